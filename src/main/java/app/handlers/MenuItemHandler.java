/*
 * Handles the BaseActivity popup menu. The report item opens ReportActivity. The description item,
 * only when the shared playlist has songs, builds a bottom sheet with a transparent container,
 * sets its title to the current song's title, and fills its WebView with a fixed rights notice.
 */
package app.handlers;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.teltezo.oldsong.BaseActivity;
import com.teltezo.oldsong.R;
import com.teltezo.oldsong.ReportActivity;

import app.model.Song;
import app.data.AppState;

public class MenuItemHandler implements PopupMenu.OnMenuItemClickListener {

    public final BaseActivity activity;

    public MenuItemHandler(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.popup_base_report: {
                Intent intent = new Intent(activity, ReportActivity.class);
                activity.startActivity(intent);
                break;
            }
            case R.id.popup_base_desc: {
                // With an empty playlist this item does nothing; otherwise currentIndex must be a
                // valid position in playlist for the get call below to succeed.
                if (AppState.playlist.size() > 0) {
                    LayoutInflater inflater = (LayoutInflater) activity.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with a null parent, so the root layout params from the XML are not
                    // applied until setContentView attaches the view.
                    View dialogView = inflater.inflate(R.layout.layout_desc, null);
                    // Each time, a new sheet replaces activity.descriptionSheet, so CloseDialogListener
                    // dismisses the one built most recently.
                    activity.descriptionSheet = new BottomSheetDialog(activity);
                    activity.descriptionSheet.setContentView(dialogView);
                    // design_bottom_sheet is the Material container the sheet wraps around the
                    // content; making it transparent leaves only the inflated layout's own drawing
                    // visible.
                    View bottomSheetView = activity.descriptionSheet.getWindow().findViewById(R.id.design_bottom_sheet);
                    bottomSheetView.setBackgroundResource(android.R.color.transparent);
                    activity.descriptionSheet.show();
                    // These lookups run after show() and expect layout_desc to contain the close
                    // button, title view and WebView; a missing id would fail with a null
                    // dereference below.
                    AppCompatButton closeButton = activity.descriptionSheet.findViewById(R.id.button_detail_close);
                    TextView titleView = activity.descriptionSheet.findViewById(R.id.tv_desc_title);
                    Song selectedSong = AppState.playlist.get(AppState.currentIndex);
                    titleView.setText(selectedSong.title);
                    closeButton.setOnClickListener(new CloseDialogListener(activity));
                    WebView webView = activity.descriptionSheet.findViewById(R.id.webView_bottom);

                    String htmlHead = "<html><head><style> body{color: #000 !important;text-align:left}</style></head><body>";
                    StringBuilder htmlBuilder = new StringBuilder(htmlHead);
                    htmlBuilder.append("Please kindly inform to our team if you see any sound / content belong to your right. Thanks");
                    String allText = htmlBuilder.append("</body></html>").toString();
                    // The HTML is passed as UTF-8 text with an empty history URL; the page has no
                    // relative links, so the base URL only fills the required argument.
                    webView.loadDataWithBaseURL("blarg://ignored", allText, "text/html;charset=UTF-8", "utf-8", "");
                }
                break;
            }
            default:
                // do nothing
        }

        // Returns true even for unknown items, so every click counts as handled.
        return true;
    }
}
