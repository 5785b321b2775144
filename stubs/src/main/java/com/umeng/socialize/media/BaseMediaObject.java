// Stand-in for UMeng share's BaseMediaObject (not served by any registry): the common type of the
// things a ShareAction can carry. Each kind builds the ACTION_SEND intent that hands it on.
package com.umeng.socialize.media;

import android.content.Context;
import android.content.Intent;

public abstract class BaseMediaObject {

    /** The intent (no target package yet) that carries this media; text is the share's own text or null. */
    public abstract Intent buildShareIntent(Context context, String text);
}
