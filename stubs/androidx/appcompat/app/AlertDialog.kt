// Stand-in for androidx.appcompat's AlertDialog, which no registry here serves: its Builder is the
// platform's.
package androidx.appcompat.app

import android.content.Context

class AlertDialog private constructor() {
    class Builder(context: Context) : android.app.AlertDialog.Builder(context)
}
