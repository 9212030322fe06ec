/*
 * Derives a starting directory and a .json file name from a session file, returning null when
 * there is nothing to suggest.
 */
package com.syvofen.tools.graphics.instex.utils;

import java.io.File;

public class RecipeFileNaming
{
    private RecipeFileNaming( ) {}

    public static File                         doGetInitialDirectory( File  sessionFile, File  fallback )
    {
        if ( sessionFile != null )
        {
            File parent = sessionFile.getParentFile();

            if ( parent != null && parent.isDirectory() )
            {
                return parent;
            }
        }
        // The fallback is used only if it is an existing directory; otherwise the result is null.
        return fallback != null && fallback.isDirectory() ? fallback : null;
    }

    public static String                       doSuggestFileName( File  sessionFile )
    {
        if ( sessionFile == null )
        {
            return null;
        }
        String name = sessionFile.getName();
        int dot = name.lastIndexOf( '.' );
        // "scene.v2.dat" gives "scene.v2.json", and "dot > 0" keeps ".hidden" whole, giving
        // ".hidden.json".
        String base = dot > 0 ? name.substring( 0, dot ) : name;
    
        return base + ".json";
    }
}
