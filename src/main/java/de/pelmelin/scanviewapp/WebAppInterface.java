/*
 * Exposes getString to JavaScript running in a WebView. It looks up an app string resource by its
 * name and returns the text, or null when the lookup fails.
 */
package de.pelmelin.scanviewapp;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class WebAppInterface {
    private final Context mContext;
    private static final String TAG =
            WebAppInterface.class.getName();

    /** Instantiate the interface and set the context. */
    public WebAppInterface( Context c ) {
        mContext = c;
    }

    @JavascriptInterface
    public String getString( String resourceName ) {
        try {
            // getIdentifier returns 0 for an unknown name. getString(0) then throws
            // Resources.NotFoundException, which is caught below so the script receives null.
            int id = mContext.getResources().getIdentifier( resourceName, "string",
                    mContext.getPackageName() );
            return mContext.getResources().getString( id );
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return null;
    }
}
