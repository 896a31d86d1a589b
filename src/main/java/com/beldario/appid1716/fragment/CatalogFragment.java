/*
 * Shows a two-level map directory read from the downloaded map database, with a switch that swaps
 * the list for the search history kept in EasySearchHistoryTable. onCreateView loads the history
 * and wires the list and the switch. It adds a download footer when the expansion database path is
 * empty, then shows either the history (pick mode) or the directory at the level held in
 * selectedFirstMapId. Tapping a top-level row stores its id and reloads the list with that entry's
 * child maps; the up button clears the id again. Every action is reported to the hosting activity,
 * which must implement DialogListener.
 */
package com.beldario.appid1716.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.beldario.appid1716.R;
import com.beldario.appid1716.adapters.HistoryAdapter;
import com.beldario.appid1716.adapters.PoiCategoryAdapter;
import com.beldario.appid1716.callbacks.DialogListener;
import com.beldario.appid1716.database.EasySearchHistoryTable;
import com.beldario.appid1716.database.MapList;
import com.beldario.appid1716.database.MapListFirst;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.Settings;
import com.beldario.appid1716.start.StartActivity;
import com.beldario.appid1716.utils.StartHelper;

import java.util.HashMap;

public class CatalogFragment extends Fragment implements View.OnClickListener {

    private ListView listView;
    /**
     * Rows of the directory list now shown, keyed by list position, each holding map_id and
     * map_name_<lang>. It stays null until loadMapList finds the first-level table, and while null
     * every tap is routed to the history rows.
     */
    private SparseArray<HashMap<String, String>> mapItems;

    private DialogListener catalogListener;
    private int topPadding;

    private Switch modeSwitch;
    /**
     * Id of the top-level map the user drilled into; null means the directory shows the top level.
     */
    private String selectedFirstMapId = null;
    private LinearLayout upButtonLayout;
    /**
     * Language suffix for the map_name_ columns, replaced in onCreateView by the persisted
     * language; with "en" the name column read is map_name_en.
     */
    private String lang = "en";
    private MyPreferencesManager preferences;
    private Helper helper;
    private String appId = "";
    private LinearLayout downloadLayout;
    /**
     * True while the list shows the top level, so that a tap drills down instead of opening a map.
     */
    private boolean inFirstLevel;
    /**
     * History rows newest first, loaded once in each onCreateView; showHistory shows this same
     * snapshot each time the switch turns on.
     */
    SparseArray<HashMap<String, String>> historyItems;
    /**
     * When set before onCreateView, the switch is hidden and history is shown. Tapping a row with
     * a server id then returns its coordinates through onPlacePicked instead of opening it.
     */
    private boolean pickMode = false;
    /**
     * Handed unchanged to onPlacePicked.
     */
    private boolean returnResult = false;

    public CatalogFragment() {
    }

    public static CatalogFragment newInstance() {
        return new CatalogFragment();
    }

    @Override
    public void onAttach(Context context) {
        Log.d("CatalogFragment", "onAttach");
        super.onAttach(context);
        try {
            this.catalogListener = (DialogListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DialogListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        Log.d("CatalogFragment", "onCreateView");
        // Resize mode makes the window shrink rather than pan when the soft keyboard opens.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        helper = new Helper(getContext());
        lang = new Helper(getContext()).getPersistLang();

        View view = inflater.inflate(R.layout.catalog_fragment, container, false);
        LinearLayout catalogLayout = view.findViewById(R.id.catalog_fragment_container);
        preferences = new MyPreferencesManager(getContext());
        listView = view.findViewById(R.id.catalog_fragment_listView);
        catalogLayout.setPadding(0, topPadding, 0, 0);

        // History is loaded before the switch is wired, so showHistory has rows whenever the
        // switch or pick mode shows them.
        loadHistory();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // History mode, a directory that never loaded and pick mode all send the tap to
                // historyItems, using the list position as the key.
                if (modeSwitch.isChecked() || mapItems == null || pickMode) {
                    if (historyItems != null) {
                        HashMap<String, String> mapItem = historyItems.get(position);
                        if (mapItem != null) {
                            String mapId = mapItem.get("map_id");
                            String serverId = mapItem.get("server_id");
                            String mapName = mapItem.get("map_name_" + lang);

                            Log.d("CatalogFragment", "mapId = " + mapId);
                            Log.d("CatalogFragment", "serverId= " + serverId);

                            // A row may carry a map id, a server id or both; the local map opens
                            // first and the server id is handled after it.
                            if (mapId != null && !mapId.isEmpty()) {
                                openMap(mapId, mapName);
                            }
                            if (serverId != null && !serverId.isEmpty()) {
                                // In pick mode the place's latitude, longitude and name go back to
                                // the host and the server map is not opened.
                                if (pickMode) {
                                    String lat = mapItem.get("latitude");
                                    String lon = mapItem.get("longitude");
                                    String name = mapItem.get("name");

                                    catalogListener.onPlacePicked(lat, lon, name, returnResult);
                                    return;
                                }
                                openServerMap(serverId);
                            }
                        } else {
                            // Reached when the tapped position has no history row.
                            Toast.makeText(getContext(), "History is empty", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Directory rows hold only map_id and the localized name selected in
                    // loadMapList.
                    HashMap<String, String> mapItem = mapItems.get(position);
                    String mapId = mapItem.get("map_id");
                    String mapName = mapItem.get("map_name_" + lang);

                    selectMap(mapId, mapName);
                }
            }
        });

        upButtonLayout = view.findViewById(R.id.catalog_fragment_up_button_layout);
        upButtonLayout.setOnClickListener(this);

        modeSwitch = view.findViewById(R.id.catalog_fragment_switch);

        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("CatalogFragment", "isChecked = " + isChecked);
                // The label names the view the switch leads to next: when checked it shows history
                // and reads as the directory.
                if (isChecked) {
                    modeSwitch.setText(getString(R.string.directory));
                    showHistory();
                } else {
                    modeSwitch.setText(getString(R.string.history));
                    loadMapList();
                }
            }
        });

        appId = new Settings().getAppId(getContext());
        String keyName = "sqlite_hash_" + appId;
        preferences.loadStringPreferences(keyName);

        // The empty override drops zip progress messages.
        StartHelper startHelper = new StartHelper(getContext(), appId, preferences) {
            @Override
            public void updateZipStatus(String message) {
            }
        };

        // Asks StartHelper for the path of the PATCH expansion file that holds the map database.
        String obbDbPath = startHelper.getAPKExpansionFiles(StartHelper.PATCH);

        Log.d("CatalogFragment", "obbDbPath: " + obbDbPath);

        // An empty path means the map database has not been downloaded yet
        boolean isDbFileExist = !obbDbPath.isEmpty();

        // The footer is added here, before loadMapList or showHistory sets an adapter on the list.
        if (!isDbFileExist) {
            addDownloadButton();
        }

        // Pick mode locks the fragment to history; otherwise the directory opens at whatever level
        // selectedFirstMapId holds.
        if (pickMode) {
            modeSwitch.setVisibility(View.GONE);
            showHistory();
        } else {
            modeSwitch.setVisibility(View.VISIBLE);
            loadMapList();
        }

        return view;
    }

    public void setReturnResult(boolean returnResult) {
        this.returnResult = returnResult;
    }

    /**
     * Read in onCreateView to choose the first list, and again on every tap.
     */
    public void setPickMode(boolean createModeOn) {
        this.pickMode = createModeOn;
    }

    /**
     * Returns the directory to its top level on the next loadMapList; resetAndReload does both
     * steps.
     */
    public void resetMapFilter() {
        selectedFirstMapId = null;
        inFirstLevel = false;
    }

    /**
     * Creates the history table on first use, reads every column with the newest _id first, then
     * closes the database.
     */
    private void loadHistory() {
        EasySearchHistoryTable easySearchTable = new EasySearchHistoryTable(getContext());
        easySearchTable.createTableIfNotExists();
        historyItems = easySearchTable.select(easySearchTable.ALL_COLUMNS, "_id DESC");

        easySearchTable.closeDatabase();
    }

    private void showHistory() {
        HistoryAdapter adapter = new HistoryAdapter(getContext(), historyItems);
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds the directory from the database named by Settings. With no selected top-level map,
     * it lists MapListFirst by localized name and shows the switch and the download footer.
     * Otherwise it lists the MapList rows whose map_id_first equals selectedFirstMapId, shows the
     * up button and hides the switch and footer. When MapListFirst does not exist, the previous
     * mapItems go to the adapter unchanged.
     */
    public void loadMapList() {
        String dbFileName = (new Settings()).getDbFileName(getContext(), "CatalogFragment");
        MapListFirst mapListFirstTable = new MapListFirst(getContext(), dbFileName);
        Log.d("CatalogFragment", "Is exist: " + mapListFirstTable.isTableExistsWithoutCreating());
        PoiCategoryAdapter adapter;

        if (mapListFirstTable.isTableExistsWithoutCreating()) {
            if (selectedFirstMapId == null) {
                modeSwitch.setVisibility(View.VISIBLE);
                upButtonLayout.setVisibility(View.GONE);

                mapItems = mapListFirstTable.select(
                        new String[]{"map_id", "map_name_" + lang},
                        "map_name_" + lang + " ASC"
                );

                Log.d("CatalogFragment", "mapIdes.size(): " + mapItems.size());

                mapListFirstTable.closeDatabase();
                inFirstLevel = true;
                adapter = new PoiCategoryAdapter(this.getContext(), mapItems, lang);
                showDownloadButton();
            } else {
                modeSwitch.setVisibility(View.GONE);
                upButtonLayout.setVisibility(View.VISIBLE);

                MapList mapListTable = new MapList(getContext(), dbFileName);
                mapItems = mapListTable.select(
                        new String[]{"map_id", "map_name_" + lang},
                        "map_id_first=?",
                        new String[]{selectedFirstMapId},
                        "map_name_" + lang + " ASC");
                mapListTable.closeDatabase();
                mapListFirstTable.closeDatabase();
                inFirstLevel = false;
                adapter = new PoiCategoryAdapter(this.getContext(), mapItems, lang);
                hideDownloadButton();
            }
        } else {
            Log.d("CatalogFragment", "mapListFirst is empty: " + mapItems);
            mapListFirstTable.closeDatabase();
            adapter = new PoiCategoryAdapter(this.getContext(), mapItems, lang);
        }

        listView.setDividerHeight(1);
        listView.setAdapter(adapter);
    }

    private void hideDownloadButton() {
        if (this.downloadLayout != null) {
            this.downloadLayout.setVisibility(View.GONE);
        }
    }

    private void showDownloadButton() {
        if (this.downloadLayout != null) {
            this.downloadLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the download footer into the list and does nothing before the list view exists. The
     * footer's container is kept in downloadLayout so that loadMapList can show or hide it.
     */
    private void addDownloadButton() {
        if (listView != null) {
            Log.d("CatalogFragment", "addDownloadDataButton");

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View popupView = inflater.inflate(R.layout.download_data, listView, false);
            this.downloadLayout = popupView.findViewById(R.id.download_data_container);

            Button downloadBtn = popupView.findViewById(R.id.download_data_btn);

            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("CatalogFragment", "onClick");
                    // The update flag is saved before StartActivity is launched.
                    if (helper.isHaveFreeSpaceForDb(preferences)) {
                        preferences.saveIntPreferences("is_db_need_update", 1);

                        Intent intent = new Intent(getContext(), StartActivity.class);
                        startActivity(intent);
                    } else {
                        showNoSpaceMessage();
                    }
                }
            });

            listView.addFooterView(popupView);
        }
    }

    /**
     * Sizes go from bytes to whole megabytes by integer division, so 5,242,879 bytes shows as 4
     * Mb.
     */
    private void showNoSpaceMessage() {
        long dbSize = this.helper.getDbSize(this.preferences);
        long totalSize = helper.getTotalSpaceOnStorage();

        Toast.makeText(
                getContext(),
                "Error. No free space. You have: " + (totalSize / 1024 / 1024) + " Mb. You need: " + (dbSize / 1024 / 1024) + " Mb.",
                Toast.LENGTH_LONG
        ).show();
    }

    private void selectMap(String mapId, String mapName) {
        Log.d("CatalogFragment", "mapId = " + mapId);

        // Every directory tap sends onCatalogItemClicked first, whether it drills down or opens a
        // map.
        catalogListener.onCatalogItemClicked();

        // On the top level the tapped id becomes the filter and the list reloads with its
        // children; on the second level the map opens.
        if (inFirstLevel) {
            selectedFirstMapId = mapId;
            loadMapList();
        } else {
            openMap(mapId, mapName);
        }
    }

    private void openMap(String mapId, String mapName) {
        // Fixed callback order: opening, clicked, close, then the map id through onMapSelected
        // and the name through showMapTitle.
        catalogListener.onCatalogItemOpening();
        catalogListener.onCatalogItemClicked();
        catalogListener.closeCatalog();
        catalogListener.onMapSelected(mapId);
        catalogListener.showMapTitle(true, mapName);
    }

    private void openServerMap(String serverId) {
        // Same opening sequence as openMap, but the server id goes through onMarkerPicked and
        // ends with clearSelectedMap.
        catalogListener.onCatalogItemOpening();
        catalogListener.onCatalogItemClicked();
        catalogListener.closeCatalog();
        catalogListener.onMarkerPicked(serverId);
        catalogListener.clearSelectedMap();
    }

    private void resetAndReload() {
        resetMapFilter();
        loadMapList();
    }

    /**
     * Only the up button layout is registered with this listener.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.catalog_fragment_up_button_layout) {
            resetAndReload();
        }
    }
}
