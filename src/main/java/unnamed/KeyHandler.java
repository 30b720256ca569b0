/*
 * Contract for components that take key codes and report a priority.
 */
package unnamed;

public interface KeyHandler
{

    public abstract void handleKey(int key);

    public abstract int getPriority();
}
