package unnamed;

public interface KeyHandler
{

    public abstract void handleKey(int i);

    public abstract int getPriority();
}
