/*
 * Opens links, shares text and copies it to the clipboard through system services, returning
 * quietly when the context is null.
 */
package radio.util

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.garrorel.animeradio.R
import radio.config.AppInfo

object IntentUtils {

    @JvmStatic
    fun getAppLink() = "https://play.google.com/store/apps/details?id=" + AppInfo.PACKAGE_NAME

    @JvmStatic
    fun openUrl(context: Context?, url: String?) {
        if (context == null || url == null) return
        try {
            // NEW_TASK lets a non-activity context start the viewer.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // With no app to open the link, the error is only printed.
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun shareText(context: Context?, text: String) {
        if (context == null) return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // The chooser is titled by item_share and also gets NEW_TASK for non-activity contexts.
        context.startActivity(Intent.createChooser(send, context.getString(R.string.item_share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @JvmStatic
    fun copyToClipboard(context: Context?, text: String?) {
        // A null context or no clipboard service returns without copying, and the text serves as
        // both the clip's label and its content.
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager? ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }
}
