/*
 * Shows a paged, scrollable list of group names fetched as JSON from a server whose URLs and JSON
 * field names are stored encrypted and decrypted with a key taken from the app's own
 * signing-certificate hash. onCreate derives that key, wires the retry button, banner ad, list and
 * scroll listener, then starts GroupListTask, which appends names, ids and languages to three
 * parallel lists that GroupAdapter reads. Scrolling near the end bumps the shared static page
 * counter and fetches again. Tapping a row opens a dialog and runs GroupDetailsTask to fetch that
 * group's invite code, load its icon and enable join and share buttons. secretKey must be set
 * before any task runs, since every request URL and field name passes through decrypt.
 */
package com.belvivex.groupforwhatsapp;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.CircleTransform;
import unnamed.Crypto;
import unnamed.Keys;
import unnamed.RecyclerItemClickListener;
import unnamed.ViewDialog;

/**
 * List state lives in fields shared by the UI callbacks and the task result handlers;
 * onPostExecute runs on the UI thread, so the lists are only modified there, while doInBackground
 * only reads the static page and category index.
 */
public class GetData extends BaseActivity {

    RecyclerView recyclerView;
    /**
     * Parallel lists: index i in groupNames, groupIds and groupLanguages describes the same group,
     * and a tapped row position indexes all three.
     */
    ArrayList<String> groupNames = new ArrayList<>();
    ArrayList<String> groupIds = new ArrayList<>();
    ArrayList<String> groupLanguages = new ArrayList<String>();
    LinearLayoutManager layoutManager;
    GroupAdapter adapter;
    Button retryButton;
    /**
     * When false, the scroll listener neither updates its counters nor fetches more pages; being
     * static, the flag is shared by every instance of this activity.
     */
    public static boolean paginationEnabled = true;
    /**
     * Item count recorded when the last scroll fetch was allowed to start, compared with the
     * current total to notice that new rows have arrived.
     */
    private int previousTotal = 0;
    /**
     * Starts true, so the first scroll event that sees rows only records the total and clears the
     * flag before the end check can fetch.
     */
    private boolean loading = true;
    /**
     * How many rows before the end of the list the next page is requested.
     */
    private int visibleThreshold = 5;
    int firstVisiblePosition, visibleCount, totalCount;
    /**
     * Invite code of whichever group's details arrived most recently; the dialog buttons read this
     * field when clicked, not when their listeners are set.
     */
    String inviteCode = "";
    /**
     * Set once in onCreate and handed to Crypto.decrypt by decrypt for every URL and JSON field
     * name.
     */
    public String secretKey = "";

    /**
     * Returns true whenever any active network exists; it does not check that the network is
     * connected or that the server is reachable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_vp_list);

        // The first characters of the signing key hash are the key for the encrypted URLs and JSON keys
        secretKey = getKeyHash().substring(0, 10);

        retryButton = findViewById(R.id.retry_btn_1);
        // Retry checks connectivity again and, with a network, hides the offline panel and fetches
        // whatever page the static counter currently holds, which may be past the first page.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNetworkAvailable()) {
                    findViewById(R.id.noInternetLay).setVisibility(View.GONE);
                    new GroupListTask().execute();
                } else {
                    findViewById(R.id.noInternetLay).setVisibility(View.VISIBLE);
                }
            }
        });

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        recyclerView = findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getBaseContext(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new GroupAdapter();
        groupNames = new ArrayList<>();
        groupIds = new ArrayList<>();
        recyclerView.setAdapter(adapter);

        // Called for every scroll movement, however small, so the loading flag is what keeps this
        // from starting a request on each event.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // visibleCount is the number of child views currently laid out, used as the count
                // of rows on screen.
                visibleCount = recyclerView.getChildCount();
                totalCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                if (paginationEnabled) {
                    // loading stays true until the item total grows past the total seen at the
                    // last fetch, or a scroll fetch fails. This stops one scroll gesture from
                    // firing a second request while the first is still pending.
                    if (loading && (totalCount > previousTotal)) {
                        loading = false;
                        previousTotal = totalCount;
                    }
                    // Fetches when the rows left below the visible window are within
                    // visibleThreshold: with 20 items, 8 on screen and the first visible at
                    // position 7, 20 - 8 = 12 <= 7 + 5, so the next page is requested.
                    if (!loading && (totalCount - visibleCount)
                            <= (firstVisiblePosition + visibleThreshold)) {
                        Log.i("Yaeye!", "end called");
                        // page is static and is incremented before the request.
                        // GroupListTask puts it into the list URL, so each fetch asks for the next
                        // value.
                        ++HorizontalCoordinatorNtbActivity.page;
                        new GroupListTask().execute();
                        loading = true;
                    }
                }
            }
        });

        recyclerView.addOnItemTouchListener(new
                RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {
                        ViewDialog viewDialog = new ViewDialog.ViewDialogBuilder(GetData.this)
                                .setTheme(0)
                                .setView(R.layout.item_view_group, false)
                                .build();
                        // The transparent window background lets only the inflated layout's own
                        // shapes show around the dialog content.
                        viewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        viewDialog.show();

                        final TextView titleView = viewDialog.getView().findViewById(R.id.title);
                        final TextView subTitleView = viewDialog.getView().findViewById(R.id.sub_title);
                        final TextView languageView = viewDialog.getView().findViewById(R.id.sub_lug);
                        final Button joinButton = viewDialog.getView().findViewById(R.id.joint_btn);
                        final Button shareButton = viewDialog.getView().findViewById(R.id.share_btn);

                        titleView.setText(groupNames.get(position));
                        // Language codes that getLanguageName does not know are shown exactly as
                        // the server sent them.
                        languageView.setText(getLanguageName(groupLanguages.get(position)));
                        // Any exception while reading the category name, such as an index past the
                        // end of the array, is ignored and leaves the subtitle as inflated.
                        try {
                            subTitleView.setText("(" + HorizontalCoordinatorNtbActivity.categoryNames[HorizontalCoordinatorNtbActivity.selectedIndex] + ")");
                        } catch (Exception ex) {
                        }

                        final AppCompatImageView groupIcon = viewDialog.getView().findViewById(R.id.image);
                        final CircleImageView profileImage = viewDialog.getView().findViewById(R.id.profile_image);

                        // Declared inside the click handler so it can use the dialog's final views
                        // and the tapped position; a new instance runs for each tap.
                        class GroupDetailsTask extends AsyncTask<Void, Void, JSONObject> {
                            String groupId;
                            public GroupDetailsTask(String groupId) {
                                this.groupId = groupId;
                            }

                            @Override
                            protected JSONObject doInBackground(Void... params) {
                                BufferedReader reader = null;
                                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                // The token is the decimal hash of ANDROID_ID followed directly by
                                // a random number from 1 to 499; a hash of -123 and a draw of 42
                                // give "-12342".
                                String deviceToken = Integer.toString(android_id.hashCode()) + (new Random().nextInt(500 - 1) + 1);

                                // If decrypt fails it returns an empty string, the URL then has no
                                // protocol, and new URL throws into the catch below, giving a null
                                // result.
                                String final_url = decrypt(Keys.detailUrl) + deviceToken + "&v=14&id="+ groupId;
                                try {
                                    URL url = new URL(final_url);

                                    URLConnection conn = url.openConnection();
                                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                    StringBuffer buffer = new StringBuffer();
                                    String line = "";
                                    // readLine drops line breaks, so the response is joined into
                                    // one string before parsing.
                                    while ((line = reader.readLine()) != null) {
                                        buffer.append(line);
                                    }

                                    return new JSONObject(buffer.toString());
                                } catch (Exception e) {
                                    // Any failure in connecting, reading or parsing ends here and
                                    // yields null, which showDetails ignores.
                                    Log.e("App", "yourDataTask", e);
                                    return null;
                                } finally {
                                    // The reader is closed whether parsing succeeded or not; it
                                    // stays null if the connection failed before it was created.
                                    if (reader != null) {
                                        try {
                                            reader.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            protected void onPostExecute(JSONObject result) {
                                showDetails(result);
                            }

                            /**
                             * With a null result the dialog keeps its inflated images and the
                             * buttons get no listeners.
                             */
                            protected void showDetails(JSONObject json) {
                                if (json != null) {
                                    try {
                                        // The code is read from the field named by the decrypted
                                        // Keys.inviteKey and written to the shared field,
                                        // replacing the previous group's code.
                                        inviteCode = json.get(decrypt(Keys.inviteKey)).toString();
                                        // The same icon URL is loaded twice: once cropped by
                                        // CircleTransform into groupIcon and once untransformed
                                        // into profileImage.
                                        Glide.with(GetData.this)
                                                .load("https://chat.whatsapp.com/invite/icon/" + inviteCode)
                                                .transform(new BitmapTransformation[]{new CircleTransform(GetData.this)})
                                                .into(groupIcon);
                                        Glide.with(GetData.this)
                                                .load("https://chat.whatsapp.com/invite/icon/" + inviteCode)
                                                .into(profileImage);

                                        // With an empty code neither button gets a listener, so
                                        // tapping join or share does nothing.
                                        if (!inviteCode.equals("")) {
                                            joinButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {

                                                    String final_url = "https://chat.whatsapp.com/invite/" + inviteCode;

                                                    try {
                                                        String chromePackage = "com.android.chrome";
                                                        String className = "com.android.chrome.Main";
                                                        Intent intent = new Intent(Intent.ACTION_MAIN);
                                                        // Targets Chrome's launcher activity by component
                                                        // name; if that component does not exist
                                                        // startActivity throws ActivityNotFoundException,
                                                        // which the catch handles with a plain ACTION_VIEW
                                                        // intent.
                                                        intent.setComponent(ComponentName.unflattenFromString(chromePackage + "/" + className));
                                                        intent.addCategory(Intent.CATEGORY_LAUNCHER);

                                                        intent.setData(Uri.parse(final_url));
                                                        startActivity(intent);
                                                    } catch (ActivityNotFoundException e) {
                                                        // Chrome is probably not installed
                                                        // Try with the default browser
                                                        Intent defaultBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(final_url));
                                                        startActivity(defaultBrowserIntent);
                                                    }

                                                }
                                            });

                                            shareButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {

                                                    // Built at click time from this row's name and the
                                                    // shared inviteCode, plus a store link made from the
                                                    // app's own package name.
                                                    String shareBody = groupNames.get(position) + "\n" +
                                                            "join now - https://chat.whatsapp.com/invite/" + inviteCode + "\n\n" +
                                                            "Visit for more other groups\n" +
                                                            "https://play.google.com/store/apps/details?id=" + getPackageName();

                                                    try {
                                                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                                        sharingIntent.setType("text/plain");
                                                        String shareSub = "My application name";
                                                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                                                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                                        // The chooser asks the user which app to share with
                                                        // each time; any exception while starting it is
                                                        // ignored.
                                                        startActivity(Intent.createChooser(sharingIntent, "choose one"));
                                                    } catch (Exception e) {

                                                    }

                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // The fetch starts after the dialog is already shown, so the dialog first
                        // appears with only name, language and category filled in.
                        new GroupDetailsTask(groupIds.get(position)).execute();
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                })
        );

        // Initial load: without a network the offline panel stays visible and nothing is fetched
        // until retry is tapped.
        if (isNetworkAvailable()) {
            findViewById(R.id.noInternetLay).setVisibility(View.GONE);
            new GroupListTask().execute();

        } else {
            findViewById(R.id.noInternetLay).setVisibility(View.VISIBLE);
        }


    }


    /**
     * Maps seven known codes to names, for example "hi" gives "hindi"; any other code, such as
     * "fr", is returned unchanged.
     */
    public String getLanguageName(String lang) {
        if (lang.equals("en")) {
            return "English";
        } else if (lang.equals("de")) {
            return "german";
        } else if (lang.equals("hi")) {
            return "hindi";
        } else if (lang.equals("es")) {
            return "spanish";
        } else if (lang.equals("tr")) {
            return "turkish";
        } else if (lang.equals("pt")) {
            return "portuguese";
        } else if (lang.equals("ms")) {
            return "malay";
        } else {
            return lang;
        }
    }


    /**
     * Renders group names only; its item count is groupNames.size(), so rows appear once addGroups
     * appends and notifies.
     */
    public class GroupAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTitle((GroupViewHolder) holder, position);
        }

        public GroupViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getBaseContext());
            View view = inflater.inflate(R.layout.item_list_2, parent, false);
            GroupViewHolder viewHolder = new GroupViewHolder(view);
            return viewHolder;
        }

        /**
         * Only the title is bound; the id and language are looked up in the parallel lists when
         * the row is tapped.
         */
        public void bindTitle(final GroupViewHolder holder, final int position) {
            holder.titleView.setText(groupNames.get(position));
        }

        @Override
        public int getItemCount() {
            return groupNames.size();
        }

        public class GroupViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;

            public GroupViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.txt_vp_item_list);
            }
        }
    }

    private AdView adView;

    /**
     * The ad is paused before the activity pauses, resumed after it resumes, and destroyed before
     * the activity is torn down.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    /**
     * Same connectivity check and fetch as the retry button; the single View parameter fits an
     * android:onClick handler declared in a layout.
     */
    public void loadint(View view) {
        if (isNetworkAvailable()) {
            findViewById(R.id.noInternetLay).setVisibility(View.GONE);
            new GroupListTask().execute();
        } else {
            findViewById(R.id.noInternetLay).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Each instance fetches one page: doInBackground reads the static page and category index, and
     * onPostExecute appends the rows on the UI thread.
     */
    public class GroupListTask extends AsyncTask<Void, Void, JSONObject> {
        protected GroupListTask() {
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            BufferedReader reader = null;
            String final_url = "";
            try {

                // Index 0 sends no tag_id; any other index is sent as tag_id. Both branches put
                // page right after the decrypted listUrl, so that URL must end in the
                // parameter that takes it.
                if (HorizontalCoordinatorNtbActivity.selectedIndex == 0)
                    final_url = decrypt(Keys.listUrl) + HorizontalCoordinatorNtbActivity.page + "&lang=" + "en";
                else
                    final_url = decrypt(Keys.listUrl) + HorizontalCoordinatorNtbActivity.page + "&lang=en&tag_id=" + HorizontalCoordinatorNtbActivity.selectedIndex;

                // For page 3 and category index 2 the URL is the decrypted listUrl followed by
                // "3&lang=en&tag_id=2"; for index 0 it ends in "3&lang=en".
                URL url = new URL(final_url);

                URLConnection conn = url.openConnection();
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                // The body must be a JSON object; an array or an HTML page throws here and the
                // catch returns null.
                return new JSONObject(buffer.toString());
            } catch (Exception e) {
                Log.e("App", "yourDataTask", e);
                return null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Because loading starts true, a failed first load with a page above 0 also steps the page
         * back and clears loading.
         */
        protected void onPostExecute(JSONObject result) {
            // A failed scroll fetch gives its page back, so that the next scroll asks for it again.
            if (result == null && loading && HorizontalCoordinatorNtbActivity.page > 0) {
                --HorizontalCoordinatorNtbActivity.page;
                loading = false;
            }
            // addGroups ignores null, so a failed fetch adds no rows.
            addGroups(result);
        }

        protected void addGroups(JSONObject json) {
            if (json != null) {

                JSONArray data = null;
                try {
                    // A missing or non-array "groups" field is logged and leaves data null, so
                    // nothing is added.
                    data = json.getJSONArray("groups");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if (data != null && data.length() > 0) {
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            // Each element is turned to text and parsed again as a JSONObject; an
                            // element that is not an object throws and is skipped.
                            JSONObject object = new JSONObject(data.get(i).toString());
                            // All three fields are read before any list changes, so a missing
                            // field skips the whole group and keeps the lists the same length; ""
                            // + turns any JSON value into text, so a numeric id 42 becomes "42".
                            String name = "" + object.get(decrypt(Keys.nameKey));
                            String id = "" + object.get(decrypt(Keys.idKey));
                            String language = "" + object.get(decrypt(Keys.languageKey));
                            groupNames.add(name);
                            groupIds.add(id);
                            groupLanguages.add(language);
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }

                    adapter.notifyItemInserted(groupNames.size() - 1);

                }

            }
        }

    }

    /**
     * Returns an empty string when Crypto.decrypt throws, for example when secretKey does not
     * match; callers then get a URL with no protocol or a JSON key that is not found.
     */
    public String decrypt(String val) {
        String result = "";
        try {
            result = Crypto.decrypt(secretKey, val);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    /**
     * Hashes each signing certificate of this package with SHA-1 and returns the Base64 text of
     * the last one, or an empty string if the package lookup or the digest fails.
     */
    public String getKeyHash() {

        String keyHash = "";

        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.belvivex.groupforwhatsapp",
                    PackageManager.GET_SIGNATURES);
            // The loop overwrites keyHash each time, so with several signers only the last
            // certificate's hash is returned.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // A SHA-1 digest is 20 bytes, which Base64 writes as 28 characters plus the line
                // break DEFAULT appends, so onCreate's first 10 characters exist whenever a
                // certificate was hashed.
                keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("KeyHash:", keyHash);
            }
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        }
        return keyHash;
    }

}
