// A plain stand-in for SDL's Java layer (org.libsdl.app), which no registry serves: SDL and the
// native game are not rebuilt here. It holds only the members that the app calls or overrides.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;

    // The message box's answer: the id of the pressed button.
    protected final int[] messageboxSelection = new int[1];

    public static Context getContext() {
        return mSingleton;
    }

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError e) {
                Log.w("SDL", "no native library " + lib);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mSingleton == this) mSingleton = null;
        super.onDestroy();
    }

    protected void messageboxCreateAndShow(Bundle args) {
    }
}
