package com.belvivex.groupforwhatsapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import unnamed.BaseActivity;

/**
 * The launcher: lists the categories, and a tap opens GetData with the chosen one from its first page.
 */
public class HorizontalCoordinatorNtbActivity extends BaseActivity {

    /** The chosen category; 0 stands for all groups. */
    public static int selectedIndex = 0;
    /** The page that GetData's next list fetch asks for. */
    public static int page = 0;
    public static String[] categoryNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryNames = getResources().getStringArray(R.array.categories);

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, categoryNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                page = 0;
                startActivity(new Intent(HorizontalCoordinatorNtbActivity.this, GetData.class));
            }
        });
        setContentView(listView);
    }
}
