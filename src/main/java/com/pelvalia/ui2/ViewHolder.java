/*
 * Keeps a share row's label view as the row's tag, so ShareAdapter can reuse the row without
 * looking the view up again.
 */
package com.pelvalia.ui2;

import android.widget.TextView;

class ViewHolder {

    TextView label;

}
