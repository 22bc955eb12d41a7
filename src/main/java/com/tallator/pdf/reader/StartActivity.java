/*
 * Runs the main screen: a toolbar with search and a list/grid toggle, a side drawer, and a bottom
 * bar that switches among three PDF list fragments (home, favorites, history) kept in one
 * container. A tab or drawer choice hides the active fragment, shows the target and calls its
 * loadData. Search text, resume reloads and pro purchases go to the active fragment only, while
 * view-mode changes go to all three. The grid flag and column count are saved through Paper and
 * read back when the activity and its menu are created.
 */
package com.tallator.pdf.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.developer.filepicker.controller.DialogSelectionListener;
import com.developer.filepicker.model.PDFDialogProperties;
import com.developer.filepicker.view.PDFFilePickerDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tallator.PdfModel;
import com.tallator.pdf.reader.Ads.Full_Screen_Ads;
import com.tallator.pdf.reader.pdfui.BaseFragment;
import com.tallator.pdf.reader.pdfui.favorite.FavoritePdfFragment;
import com.tallator.pdf.reader.pdfui.history.HistoryPdfFragment;
import com.tallator.pdf.reader.pdfui.home.LocalPdfFragment;
import com.tallator.pdf.reader.util.Key;
import com.tallator.pdf.reader.util.Util;

import io.paperdb.Paper;

import java.io.File;
import java.util.ArrayList;

public class StartActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Must point at the fragment that is shown: tab and drawer handlers hide this one before
     * showing another, so a stale value would leave two fragments visible at once.
     */
    BaseFragment activeFragment;
    public RelativeLayout ad_bottom;
    private Menu mMenu;
    private String mimetype;
    private BottomNavigationView navView;
    private Toolbar toolbar;
    boolean doubleBackToExitPressedOnce = false;
    BaseFragment favoriteFragment;
    final FragmentManager fragmentManager;
    BaseFragment historyFragment;
    BaseFragment homeFragment;

    public DrawerLayout drawer;
    ListView lst_menu_items;
    /**
     * False means list mode; onCreateOptionsMenu replaces it with the stored value and only
     * updateViewList flips it.
     */
    private boolean isGrid;
    /**
     * Entry positions are the indices the drawer click handler in getView dispatches on.
     */
    ArrayList<PdfModel> Alnav = new ArrayList<>();

    /**
     * The fragments are built once per activity instance. activeFragment starts as home, which
     * matches the only fragment left visible in setupBottomNavigationView, unless restored ones
     * replace them there.
     */
    public StartActivity() {
        this.isGrid = false;
        this.favoriteFragment = new FavoritePdfFragment();
        this.fragmentManager = getSupportFragmentManager();
        this.historyFragment = new HistoryPdfFragment();
        this.homeFragment = new LocalPdfFragment();
        this.activeFragment = this.homeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        this.toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(this.toolbar);
        // The menu icon stands in for the up arrow; with the drawer indicator turned off below,
        // this is the icon the toolbar shows.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_light);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The current value is the default, so a stored column count wins and a first run keeps
        // the built-in value.
        Key.NUM_OF_GRID_COL = Paper.book().read("num_of_grid_col", Key.NUM_OF_GRID_COL);

        drawer = findViewById(R.id.root);
        lst_menu_items = findViewById(R.id.lst_menu_items);
        setnavigationlist();

        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        // OR-ing into the existing flags adds dark status bar icons without clearing flags already
        // set.
        decorView.setSystemUiVisibility(uiOptions | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Closes the keyboard, e.g. one left open by the toolbar search, when the drawer
                // opens; a failure is only printed.
                try {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(decorView.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // With the indicator off, the toggle no longer handles the navigation button itself, so
        // the click listener below opens the drawer.
        toggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // In a left-to-right layout this is the same drawer that onBackPressed checks with
                // START.
                drawer.openDrawer(Gravity.LEFT);
            }
        });

        this.navView = findViewById(R.id.nav_view);
        // navView must be found first, because this call sets the listener on it.
        setupBottomNavigationView();

        ad_bottom = findViewById(R.id.ad_bottom);

        FrameLayout frameLayout = findViewById(R.id.fb_banner);
        Full_Screen_Ads.small_native(this, frameLayout, 100);
    }

    public void setnavigationlist() {
        // Clearing first keeps repeated calls from duplicating the four entries.
        Alnav.clear();
        PdfModel mdl = new PdfModel();
        mdl.setName("Documents");
        mdl.setImg(R.drawable.documents_but);
        Alnav.add(mdl);

        PdfModel mdl1 = new PdfModel();
        mdl1.setName("File Browser");
        mdl1.setImg(R.drawable.file_browser_but);
        Alnav.add(mdl1);

        PdfModel mdl2 = new PdfModel();
        mdl2.setName("Rate App");
        mdl2.setImg(R.drawable.rate_app_but);
        Alnav.add(mdl2);

        PdfModel mdl3 = new PdfModel();
        mdl3.setName("Share App");
        mdl3.setImg(R.drawable.share_app_but);
        Alnav.add(mdl3);

        // The adapter is given this same list, so its positions 0 to 3 match the order the entries
        // were added above.
        lst_menu_items.setAdapter(new MyListAdapter(this, Alnav));

    }

    public class MyListAdapter extends ArrayAdapter<PdfModel> {
        private final Activity context;
        public final ArrayList<PdfModel> Alother;

        public MyListAdapter(Activity context, ArrayList<PdfModel> Alother) {
            super(context, R.layout.nav_item, Alother);
            this.context = context;
            this.Alother = Alother;

            Log.e("kkk...", "......context......." + this.context);
            Log.e("kkk...", "......Alother......." + Alother);
        }

        @Override 
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on each call, ignoring convertView; with four entries every row
            // is built fresh as it is drawn.
            View rowView = context.getLayoutInflater().inflate(R.layout.nav_item, null, true);
            ImageView imageView = rowView.findViewById(R.id.img);
            LinearLayout menuLayout = rowView.findViewById(R.id.llmenu);
            TextView titleView = rowView.findViewById(R.id.title);
            titleView.setText(Alother.get(position).getName());
            imageView.setImageResource(Alother.get(position).getImg());
            menuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer is closed first for every entry, so the chosen action runs with
                    // the drawer already shutting.
                    drawer.closeDrawers();
                    if (position == 0) {
                        // Keeps the bottom bar in step with the Documents entry; the guarded
                        // switch below mirrors the navigation_home case and does nothing when home
                        // is already active.
                        navView.setSelectedItemId(R.id.navigation_home);
                        if (activeFragment != homeFragment) {
                            fragmentManager.beginTransaction().hide(activeFragment).show(homeFragment).commit();
                            activeFragment = homeFragment;
                            homeFragment.loadData();
                        }

                    } else if (position == 1) {
                        showFileBrowser();

                    } else if (position == 2) {
                        Util.reviewApp(StartActivity.this);

                    } else if (position == 3) {
                        Util.shareApp(StartActivity.this);
                    }
                    Log.e("kkk...", ".......HomeActivity......");
                }
            });
            return rowView;
        }
    }



    private void setupBottomNavigationView() {
        // Favorite and history are added hidden and home is added last and left visible. Tab
        // switches afterwards only hide and show these instances. Nothing is added twice: after a
        // recreation the restored fragments are used, and the one not hidden is the active one.
        if (this.fragmentManager.findFragmentByTag("1") != null) {
            this.favoriteFragment = (BaseFragment) this.fragmentManager.findFragmentByTag("3");
            this.historyFragment = (BaseFragment) this.fragmentManager.findFragmentByTag("2");
            this.homeFragment = (BaseFragment) this.fragmentManager.findFragmentByTag("1");
            // Picks favorites if it is visible, else history if visible, else home, so after
            // recreation the active field matches the fragment the manager restored as shown.
            this.activeFragment = !this.favoriteFragment.isHidden() ? this.favoriteFragment : !this.historyFragment.isHidden() ? this.historyFragment : this.homeFragment;
        } else {
            // Each fragment gets its own transaction and a fixed tag ("3" favorites, "2" history,
            // "1" home); the check above looks up these tags after a recreation.
            this.fragmentManager.beginTransaction().add(R.id.nav_host_fragment, this.favoriteFragment, "3").hide(this.favoriteFragment).commit();
            this.fragmentManager.beginTransaction().add(R.id.nav_host_fragment, this.historyFragment, "2").hide(this.historyFragment).commit();
            this.fragmentManager.beginTransaction().add(R.id.nav_host_fragment, this.homeFragment, "1").commit();
        }
        // Set after the fragment fields are final for this instance, so the handler always hides
        // and shows fragments attached to this manager.
        this.navView.setOnNavigationItemSelectedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the visible list shows files changed while another screen
        // was in front.
        if (this.activeFragment != null) {
            this.activeFragment.loadData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_home_activity, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.appSearchBar).getActionView();
        // Without a maximum width the expanded search field would stop short of the toolbar's full
        // width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(getString(R.string.menu_title_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String text) {
                // Each keystroke filters only the shown fragment; the other two keep their lists
                // until they are searched or reloaded.
                BaseFragment currentFragment = StartActivity.this.getCurrentFragment();
                if (currentFragment == null) {
                    return true;
                }
                currentFragment.searchText(text);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String text) {
                // Returning false leaves the submit to SearchView's default handling; filtering
                // already happened as the text changed.
                return false;
            }
        });
        MenuItem menuItem = menu.findItem(R.id.appViewList);
        // The icon shows the mode the button switches to: grid mode shows the list icon, list mode
        // shows the grid icon.
        this.isGrid = Paper.book().read("is_view_grid", true);
        if (!this.isGrid) {
            menuItem.setIcon(Util.getDrawable(this, R.drawable.ic_view_grid));
        } else {
            menuItem.setIcon(Util.getDrawable(this, R.drawable.ic_view_list));
        }
        return super.onCreateOptionsMenu(menu);
    }

    public BaseFragment getCurrentFragment() {
        return this.activeFragment;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the view toggle is handled here; every other item, such as the search item, goes to
        // the superclass.
        if (item.getItemId() != R.id.appViewList) {
            return super.onOptionsItemSelected(item);
        }
        // Going from list to grid first asks how many columns; going from grid to list toggles at
        // once.
        if (!this.isGrid) {
            View view = findViewById(R.id.appViewList);
            if (view != null) {
                PopupMenu popup = new PopupMenu(this, view);
                popup.getMenu().add(Menu.NONE, 1, 1, R.string.columns_2);
                popup.getMenu().add(Menu.NONE, 2, 2, R.string.columns_3);
                popup.getMenu().add(Menu.NONE, 3, 3, R.string.columns_4);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem _item) {
                        // The popup item ids are 1 to 3, so the count is id + 1: "columns_3" has
                        // id 2 and gives 3 columns.
                        Key.NUM_OF_GRID_COL = _item.getItemId() + 1;
                        updateViewList(item);
                        return true;
                    }
                });
                popup.show();
            } else {
                // If the toolbar view cannot be found the popup has no anchor, so the mode
                // switches to grid with the current column count.
                updateViewList(item);
            }
        } else {
            updateViewList(item);
        }
        return true;
    }

    public void updateViewList(MenuItem item) {
        // Flips the mode before anything else, so the icon, the fragments and storage all get the
        // new value.
        this.isGrid = !this.isGrid;
        if (!this.isGrid) {
            item.setIcon(Util.getDrawable(this, R.drawable.ic_view_grid));
        } else {
            item.setIcon(Util.getDrawable(this, R.drawable.ic_view_list));
        }
        // All three fragments are told, not just the active one, so a hidden tab already shows the
        // new layout when it is opened.
        this.homeFragment.updateViewList(this.isGrid);
        this.historyFragment.updateViewList(this.isGrid);
        this.favoriteFragment.updateViewList(this.isGrid);
        // Both values are stored, so onCreate and onCreateOptionsMenu restore the same mode and
        // column count next time.
        Paper.book().write("is_view_grid", this.isGrid);
        Paper.book().write("num_of_grid_col", Key.NUM_OF_GRID_COL);
    }




    public void showFileBrowser() {
        // The picker starts and falls back to /mnt and lists only files ending in pdf, with hidden
        // files left out.
        PDFDialogProperties properties = new PDFDialogProperties();
        properties.selection_mode = 0;
        properties.selection_type = 0;
        properties.root = new File("/mnt");
        properties.error_dir = new File("/mnt");
        properties.offset = new File("/mnt");
        properties.extensions = new String[]{"pdf"};
        properties.show_hidden_files = false;
        PDFFilePickerDialog dialog = new PDFFilePickerDialog(this, properties);
        dialog.setTitle(getString(R.string.select_a_document));
        dialog.setDialogSelectionListener(new DialogSelectionListener() {

            @Override
            public void onSelectedFilePaths(String[] files) {
                // An empty selection does nothing; with several paths only the first is opened.
                if (files.length > 0) {
                    Util.viewPDF(StartActivity.this, files[0]);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void purchaseProDone() {
        super.purchaseProDone();
        // After super saves the pro flag, only the shown fragment is told; hidden ones are not
        // notified here.
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.purchaseProDone();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Choosing the tab that is already active returns true without a reload; an unknown id
        // returns false, so the bar does not mark it as selected.
        switch (menuItem.getItemId()) {
            case R.id.navigation_favorite:
                if (this.activeFragment != this.favoriteFragment) {
                    this.fragmentManager.beginTransaction().hide(this.activeFragment).show(this.favoriteFragment).commit();
                    this.activeFragment = this.favoriteFragment;
                    this.favoriteFragment.loadData();
                }
                return true;
            case R.id.navigation_home:
                if (this.activeFragment != this.homeFragment) {
                    this.fragmentManager.beginTransaction().hide(this.activeFragment).show(this.homeFragment).commit();
                    this.activeFragment = this.homeFragment;
                    this.homeFragment.loadData();
                }
                return true;
            case R.id.navigation_history:
                if (this.activeFragment != this.historyFragment) {
                    this.fragmentManager.beginTransaction().hide(this.activeFragment).show(this.historyFragment).commit();
                    this.activeFragment = this.historyFragment;
                    this.historyFragment.loadData();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first; only with it closed does the exit dialog
        // appear, and its "Yes" button finishes this activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            new Exit_Popup(this).show();
        }
    }
}
