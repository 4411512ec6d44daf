/*
 * Shows a static "about" screen. onCreate sets a toolbar with an up arrow and fills the text views
 * from string resources and fixed values. It makes each contact card visible only when its value
 * is not blank. The app description is wrapped in a small HTML page and drawn in a transparent
 * WebView. The toolbar's home item is handled as a back press.
 */
package com.teltezo.oldsong;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.NetworkChecker;

public class AboutActivity extends AppCompatActivity{

    public Toolbar mToolbar;
    public CardView emailCard;
    public CardView websiteCard;
    public CardView companyCard;
    public CardView contactCard;
    public WebView webView;
    public TextView appNameText,emailText,websiteText,companyText,contactText,versionText;
    public ImageView logo;
    public NetworkChecker networkChecker;

    public String appName, appDescription, appVersion, companyName, emailAddress, websiteUrl, contactPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        networkChecker = new NetworkChecker(this);
        networkChecker.setupWindow(getWindow());
        networkChecker.setupWindow(getWindow());

        mToolbar = findViewById(R.id.toolbar_about);
        mToolbar.setTitle(getString(R.string.about_us));
        // setSupportActionBar must run first, otherwise getSupportActionBar on the next line
        // returns null and the call throws.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ProgressBar progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        appNameText = findViewById(R.id.textView_about_appname);
        emailText = findViewById(R.id.textView_about_email);
        websiteText = findViewById(R.id.textView_about_site);
        companyText = findViewById(R.id.textView_about_company);
        contactText = findViewById(R.id.textView_about_contact);
        versionText = findViewById(R.id.textView_about_appversion);
        logo = findViewById(R.id.imageView_about_logo);
        appNameText.setTypeface(appNameText.getTypeface(), Typeface.BOLD);

        emailCard = findViewById(R.id.ll_email);
        websiteCard = findViewById(R.id.ll_website);
        contactCard = findViewById(R.id.ll_contact);
        companyCard = findViewById(R.id.ll_company);

        // Only the name and description come from resources; the other values are fixed literals,
        // so each blank check below passes with the values set here.
        appName = getResources().getString(R.string.app_name);
        appDescription = getResources().getString(R.string.app_desc);
        appVersion = "1.1.2";
        companyName = "Example Studio";
        contactPhone = "+85500000000";
        emailAddress = "contact@studio.example";
        websiteUrl = "https://www.youtube.com/channel/CHANNEL_ID";
        appNameText.setText(appName);

        // trim() makes a value of only spaces count as empty; in that case the card is never
        // touched and keeps whatever visibility the layout gives it.
        if(!emailAddress.trim().isEmpty())
        {
            emailCard.setVisibility(View.VISIBLE);
            emailText.setText(emailAddress);
        }
        if(!websiteUrl.trim().isEmpty())
        {
            websiteCard.setVisibility(View.VISIBLE);
            websiteText.setText(websiteUrl);
        }
        if(!companyName.trim().isEmpty())
        {
            companyCard.setVisibility(View.VISIBLE);
            companyText.setText(companyName);
        }
        if(!contactPhone.trim().isEmpty())
        {
            contactCard.setVisibility(View.VISIBLE);
            contactText.setText(contactPhone);
        }

        // When the version is blank, versionText keeps the text from the layout.
        if(!appVersion.trim().isEmpty())
        {
            versionText.setText(appVersion);
        }

        // The description is pasted raw into the body, so any markup in the string resource is
        // rendered rather than shown as text; the style forces black, left-aligned text.
        String html = "<html><head><style> body{color:#000 !important;text-align:left}</style></head><body>"+appDescription+"</body></html>";
        logo.setVisibility(View.GONE);

        // The transparent background lets the surrounding layout show behind the black text.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The HTML is passed as a string with a UTF-8 mime type; the empty last argument is the
        // history URL.
        webView.loadDataWithBaseURL("blarg://ignored", html, "text/html;charset=UTF-8", "utf-8", "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home and is consumed as a back press; any other
        // item falls through to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
