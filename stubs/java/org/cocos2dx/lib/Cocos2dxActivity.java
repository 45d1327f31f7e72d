// Stand-in for Cocos2d-x's Cocos2dxActivity (the engine is not here): a plain Activity whose
// GL thread is the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;

public abstract class Cocos2dxActivity extends Activity {

    /** The name of the game's native library, given by the subclass. */
    public abstract String getLibName();

    public void runOnGLThread(final Runnable runnable) {
        runOnUiThread(runnable);
    }
}
