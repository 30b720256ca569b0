/*
 * Steps the screen history back one screen, or back to a named target, and shows the screen it
 * lands on. Before leaving, the top history entry's document is handled: the stores in its "flush"
 * list, its back services and its "onback" config. A false result from processServices ends the
 * action there. The chosen entry is then loaded with slide mode 2 and its "var" children are
 * copied into the resource store. forceRefresh is cleared on every exit, so
 * ScreenCanvas.dispatchCommand accepts keys again.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

public final class BackAction extends LoadTask {
    public final void execute() throws Exception {
        try {
            ScreenCanvas mainScreen = MIDPMoblet.getInstance().getMainCanvas();
            // With only one history entry there is no screen to go back to, so only the status is
            // set.
            if (mainScreen.historyCount > 1) {
                String target;
                IndexedValue selectedResource = null;
                IndexedValue entry;
                
                entry = mainScreen.peekHistory();
                if (entry != null) {
                    int index = entry.index;
                    Document doc = entry.value;
                    
                    // flush
                    String storesList = doc.getAttribute(index, "flush");
                    RecordStoreCache.parseList(storesList);
                    
                    // process services
                    target = doc.getAttribute("backservice");
                    if (!processServices(doc.getAttribute("onbackservice"), target)) {
                        return;
                    }
                    
                    target = doc.getAttribute(index, "onback");
                    RecordStoreCache.parseConfig(target);
                    
                    entry = mainScreen.peekHistory();
                    target = entry.value.getAttribute("backtarget");
                    // A "backtarget" rewinds the history until that name is on top, adding it
                    // above the first entry if it is absent. Without one, the entry below the top
                    // is taken and the top is popped.
                    if (target != null) {
                        selectedResource = mainScreen.rewindHistoryTo(target);
                    } else {
                        selectedResource = mainScreen.peekHistoryAt(2); //bounce back
                        mainScreen.popHistory();
                    }
                } else {
                    selectedResource = mainScreen.peekHistoryAt(2);
                    mainScreen.popHistory();
                }

                int index = selectedResource.index;
                Document topResource = selectedResource.value;
                if (index != -1) {
                    MIDPMoblet.getInstance().getMainCanvas().loadScreen(index, topResource, 2);
                }

                int[] children = topResource.getChildren(index);

                // Each child tagged "var" puts its name and value into the resource store, so
                // those values are set for the screen returned to.
                for (int j = 0; j < children.length; j++) {
                    int childIndex = children[j];
                    if (topResource.getTagName(childIndex).equals("var")) {
                        MIDPMoblet.getInstance().getResourceStore().put(
                                topResource.getAttribute(childIndex, "name"),
                                topResource.getAttribute(childIndex, "value"));
                    }
                }
            }
            setStatus(4, null);
        } finally {
            ScreenCanvas.setForceRefresh(false);
        }
    }
}
