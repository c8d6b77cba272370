/*
 * Runs the app's main screen: a navigation drawer, a toolbar with search and selection actions,
 * and one fragment container that shows the welcome, documents list, settings or about fragment.
 * Most state is static and shared with other classes: Data holds the documents, the shown type and
 * the selection, Docs keeps three parallel download lists aligned by index, and App holds the
 * token and preferences. onStart settles downloads that finished while stopped and registers a
 * completion receiver, and onStop unregisters it and saves references and ids as JSON. The list
 * fragment calls back through ActivityCallback to restyle the toolbar for selection mode. File
 * actions that need storage may wait for a permission result.
 */
package com.zalvonix.vkdocs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
		WelcomeFragment.OnFragmentInteractionListener,
		SettingsFragment.OnFragmentInteractionListener,
		DocsListFragment.OnFragmentInteractionListener,
		DocsListRVAdapter.ActivityCallback {

	/**
	 * Set in setupDrawer; setupToolbar and setupToolbarSavedTitle use it, so setupDrawer has to
	 * run first.
	 */
	DrawerLayout drawerLayout;
	Toolbar toolbar;
	ActionBarDrawerToggle drawerToggle;
	/**
	 * Null until onCreateOptionsMenu runs; every method that changes item visibility reads it.
	 */
	Menu menu;
	/**
	 * Taken from the search menu item in onCreateOptionsMenu; onStop clears its focus.
	 */
	SearchView searchView;

	/**
	 * Created again on each onStart and unregistered in onStop, so it only receives broadcasts
	 * while the activity is started.
	 */
	BroadcastReceiver receiverDownloadComplete;

	/**
	 * Its selectedId is the highlighted drawer position; onStart reads it to restore settings (14)
	 * or about (15).
	 */
	DrawerListAdapter drawerAdapter;
	/**
	 * Kept so that setupDocsList adds the list only once; showDocsList always replaces it with a
	 * new instance.
	 */
	DocsListFragment docsListFragment;

	/**
	 * Id kept while a storage permission request is pending. PERMISSION_WRITE_EXTERNAL_OPEN_AS_TEXT
	 * stores the raw selected id and converts it on grant. PERMISSION_WRITE_EXTERNAL stores a value
	 * that is used directly as a sub-document position.
	 */
	int docWaitingPermission;

	/**
	 * Preference key set to true each time the settings or about back stack entry is popped, by
	 * back press or by a drawer click.
	 */
	static final String SP_EXIT_SETTINGS = "exit_settings";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setupDrawer runs before setupToolbar because the title setup writes
		// drawerAdapter.selectedId and the drawer toggle needs drawerLayout; setupVK runs last and
		// picks welcome or list by token.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setupDrawer();
		setupToolbar();
		setupVK();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Handles downloads that finished while no receiver was registered, before the receiver is
		// registered for new ones.
		checkUnhandledDownloads();

		DocsListRVAdapter.startMonitoringDownloadProgress();

		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Acts only on download ids listed in Docs.downloadReferences. A result other than -1 from
		// saveLocalFilePath marks the document as downloaded and may auto-open it. The matching
		// entry is then removed from all three parallel lists at the same index so that they stay
		// aligned.
		receiverDownloadComplete = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(Docs.TAG, "onReceive: MainActivity: download complete");

				long extraDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (Docs.downloadReferences.contains(extraDownloadId)) {
					// saveLocalFilePath returns the document position, or -1 when no path was
					// saved.
					int docIdPosition = Docs.saveLocalFilePath(extraDownloadId);
					if (docIdPosition != -1) {
						if (DocsListFragment.adapter != null) {
							DocsListFragment.adapter.markDocDownloaded(docIdPosition, true);
						}
						if (SettingsFragment.getAutoOpen()) {
							String localPath = (String) Data.getDocField(docIdPosition, Data.DOC_FIELD_LOCAL_PATH);
							String extension = (String) Data.getDocField(docIdPosition, Data.DOC_FIELD_EXT);
							File file = new File(localPath);
							// openFile gives a tri-state Boolean; only false shows a toast here,
							// while null is ignored.
							Boolean wasOpen = App.openFile(context, file, extension);
							if (wasOpen != null) {
								if (!wasOpen) {
									Toast.makeText(context, R.string.file_cannot_open, Toast.LENGTH_SHORT).show();
								}
							}
						}
					} else {
						if (DocsListFragment.adapter != null) {
							// This branch passes the -1 returned above along with false.
							DocsListFragment.adapter.markDocDownloaded(docIdPosition, false);
						}
					}
					int pos = Docs.downloadReferences.indexOf(extraDownloadId);
					Docs.downloadReferences.remove(pos);
					Docs.downloadDocIds.remove(pos);
					Docs.downloadProgress.remove(pos);
				} else {
					Log.i(Docs.TAG, "onReceive: no reference " + extraDownloadId);
				}
			}
		};
		registerReceiver(receiverDownloadComplete, intentFilter);

		FragmentManager fragmentManager = getFragmentManager();

		// Pops any settings or about entry so the list state is rebuilt from scratch below.
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
		}

		// The list is looked up by tag; the welcome fragment has no tag, so with a token set the
		// list replaces it.
		Fragment fragment = fragmentManager.findFragmentByTag(getString(R.string.tag_fragment_docs_list));

		if (fragment == null && App.vkToken != null) {
			if (docsListFragment == null) {
				docsListFragment = DocsListFragment.newInstance();
			}
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.mainFragmentLayout, docsListFragment,
					getString(R.string.tag_fragment_docs_list));
			ft.commit();
		}

		// A drawer selection of 14 (settings) or 15 (about) from before the stop reopens that
		// screen on top of the list, as in DrawerItemClickListener.
		if (drawerAdapter.selectedId == 14 || drawerAdapter.selectedId == 15) {
			if (drawerAdapter.selectedId == 14) {
				fragment = SettingsFragment.newInstance();
			} else {
				fragment = AboutFragment.newInstance();
			}

			String tag = getString(drawerAdapter.selectedId == 14 ?
					R.string.tag_fragment_settings :
					R.string.tag_fragment_about);

			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.mainFragmentLayout, fragment, tag);
			if (fragmentManager.getBackStackEntryCount() > 0) {
				fragmentManager.popBackStack();
			}
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * Removes every tracked download that already has a saved local path; the rest stay tracked.
	 */
	private void checkUnhandledDownloads() {
		Log.i(Docs.TAG, "checkUnhandledDownloads: " + Docs.downloadReferences.size());

		// Indices are collected first because removing inside the first loop would skip the next
		// element.
		List<Integer> toRemove = new ArrayList<>();
		int i;
		for (i = 0; i < Docs.downloadReferences.size(); i++) {
			if (Docs.saveLocalFilePath(Docs.downloadReferences.get(i)) > -1) {
				toRemove.add(i);
			}
		}
		// Each earlier removal shifts the following indices down by one
		for (i = 0; i < toRemove.size(); i++) {
			// Example: toRemove [1, 3] removes index 1, then 3 - 1 = 2. The Integer minus int is
			// an int, so List.remove(int index) is chosen rather than remove(Object).
			Docs.downloadReferences.remove(toRemove.get(i) - i);
			Docs.downloadDocIds.remove(toRemove.get(i) - i);
			Docs.downloadProgress.remove(toRemove.get(i) - i);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Pairs with registerReceiver in onStart; completions while stopped are picked up by
		// checkUnhandledDownloads.
		unregisterReceiver(receiverDownloadComplete);

		searchView.clearFocus();

		JSONObject downloadingDocs;
		try {
			downloadingDocs = new JSONObject();
			JSONArray references = new JSONArray();
			JSONArray ids = new JSONArray();
			// Only references and doc ids are saved, under "count", "references" and "ids";
			// downloadProgress is not persisted.
			for (int i = 0; i < Docs.downloadReferences.size(); i++) {
				references.put(Docs.downloadReferences.get(i));
				ids.put(Docs.downloadDocIds.get(i));
			}
			downloadingDocs.put("count", Docs.downloadReferences.size());
			downloadingDocs.put("references", references);
			downloadingDocs.put("ids", ids);
		} catch (JSONException ex) {
			Log.e(Docs.TAG, "onStop: cannot save download references");
			ex.printStackTrace();
			// On a JSON failure nothing is written, so the previously saved references stay in
			// preferences.
			return;
		}

		App.editor.putString(Docs.SP_DOWNLOAD_REFERENCES, downloadingDocs.toString());
		App.editor.apply();
	}

	@Override
	public void onBackPressed() {
		// The checks run in a fixed order: open drawer, selection mode, settings or about on the
		// back stack, then the default back action.
		FragmentManager fragmentManager = getFragmentManager();
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else if (Data.selectionMode) {
			docsListFragment.exitSelectionMode();
		} else if (fragmentManager.getBackStackEntryCount() > 0) {
			App.editor.putBoolean(SP_EXIT_SETTINGS, true);
			App.editor.apply();

			fragmentManager.popBackStack();

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// Restores the title and drawer highlight from Data.showDocType, which the settings or
			// about click had overwritten.
			setupToolbarSavedTitle(toolbar);

			menu.findItem(R.id.action_search).setVisible(true);
			menu.findItem(R.id.action_refresh).setVisible(true);
			// Filter only shows in the filtered view, matching onPrepareOptionsMenu.
			menu.findItem(R.id.action_filter).setVisible(Data.showDocType == Docs.TYPE_FILTER);
		} else
			super.onBackPressed();
	}

	@Override
	public void onLoginClick() {
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
		}
		// Starts the VK login with these scopes; the result arrives in onActivityResult.
		VKSdk.login(this, "docs", "friends", "messages");
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		// Builds the list at once only if none exists; the toolbar and drawer are unlocked again
		// after the welcome screen hid them.
		setupDocsList();
		menu.findItem(R.id.action_search).setVisible(true);
		menu.findItem(R.id.action_refresh).setVisible(true);
	}

	@Override
	public void onLogoutClick() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setupToolbarSavedTitle(toolbar);
		showWelcomeScreen();
	}

	/**
	 * Hides the toolbar and locks the drawer closed so that only the login screen can be used.
	 */
	private void showWelcomeScreen() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.GONE);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
		}
		WelcomeFragment fragment = WelcomeFragment.newInstance();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Added without a tag, so onStart's lookup by the list tag does not find it.
		ft.replace(R.id.mainFragmentLayout, fragment);
		ft.commit();
	}

	private void showDocsList() {
		FragmentManager fragmentManager = getFragmentManager();
		// Always creates a new list fragment and keeps it in docsListFragment; other methods use
		// that reference.
		docsListFragment = DocsListFragment.newInstance();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.mainFragmentLayout, docsListFragment,
				getString(R.string.tag_fragment_docs_list));
		ft.commit();
	}

	private void setupVK() {
		// No stored token means the user is not logged in.
		if (App.vkToken == null) {
			showWelcomeScreen();
		} else {
			setupDocsList();
		}
	}

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setupToolbarSavedTitle(toolbar);
		// Tapping the toolbar scrolls the list back to the top once its view exists.
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (docsListFragment.docsListView != null) {
					docsListFragment.docsListView.scrollToPosition(0);
				}
			}
		});
		setSupportActionBar(toolbar);
		// From API 21 the toolbar gets a top margin equal to the status bar height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
			params.setMargins(0, App.getStatusBarHeight(), 0, 0);
		}
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		// Shows the drawer icon; syncState matches it to the drawer's current open or closed
		// state.
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerListener(drawerToggle);
		drawerToggle.syncState();
	}

	/**
	 * Sets the toolbar title to the drawer title of the shown document type and highlights that
	 * drawer row.
	 */
	private void setupToolbarSavedTitle(Toolbar toolbar) {
		String[] titles = getResources().getStringArray(R.array.drawer_list_titles);
		// Maps the shown document type to its drawer position
		int index = 1;
		// Example: TYPE_BOOK gives 9, the book row, before archive at 10. A type with no case
		// keeps index 1, the "all" row.
		switch (Data.showDocType) {
			case Docs.TYPE_ALL:
				index = 1;
				break;
			case Docs.TYPE_DOWNLOADED:
				index = 2;
				break;
			case Docs.TYPE_STARRED:
				index = 3;
				break;
			case Docs.TYPE_FILTER:
				index = 4;
				break;
			case Docs.TYPE_IMAGE:
				index = 6;
				break;
			case Docs.TYPE_GIF:
				index = 7;
				break;
			case Docs.TYPE_TEXT:
				index = 8;
				break;
			case Docs.TYPE_ARCHIVE:
				index = 10;
				break;
			case Docs.TYPE_AUDIO:
				index = 11;
				break;
			case Docs.TYPE_VIDEO:
				index = 12;
				break;
			case Docs.TYPE_BOOK:
				index = 9;
				break;
		}
		toolbar.setTitle(titles[index]);

		// The title and the drawer highlight are set from the same index, so they always agree.
		drawerAdapter.selectedId = index;
		drawerAdapter.notifyDataSetChanged();
	}

	private void setupDocsList() {
		if (docsListFragment == null) {
			showDocsList();
		}
	}

	/**
	 * Builds the drawer list, then fills the header with the cached user name and photo and
	 * refreshes both from VK.
	 */
	private void setupDrawer() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Icons line up by index with R.array.drawer_list_titles; the zero entries at 0, 5, 13 and
		// 16 hold no drawable.
		int[] listImages = new int[]{
				0,
				R.drawable.ic_file_multiple_grey600_24dp,
				R.drawable.ic_download_grey600_24dp,
				R.drawable.ic_star_grey600_24dp,
				R.drawable.ic_filter_variant_grey600_24dp,
				0,
				R.drawable.ic_image_multiple_grey600_24dp,
				R.drawable.ic_gif_multiple_grey600_24dp,
				R.drawable.ic_file_document_grey600_24dp,
				R.drawable.ic_book_multiple_grey600_24dp,
				R.drawable.ic_zip_multiple_grey600_24dp,
				R.drawable.ic_library_music_grey600_24dp,
				R.drawable.ic_file_video_grey600_24dp,
				0,
				R.drawable.ic_settings_grey600_24dp,
				R.drawable.ic_information_grey600_24dp,
				0
		};
		String[] listTitles = getResources().getStringArray(R.array.drawer_list_titles);
		ListView drawerItems = (ListView) drawerLayout.findViewById(R.id.drawerItemsList);

		drawerAdapter = new DrawerListAdapter(this, drawerItems, listImages, listTitles);
		drawerItems.setAdapter(drawerAdapter);
		drawerItems.setOnItemClickListener(new DrawerItemClickListener());

		// Cached values are shown first so the header is filled before the network reply.
		DrawerListAdapter.drawerName.setText(App.getUserName());

		// Glide loads the bitmap and it is wrapped in a circular RoundedBitmapDrawable before
		// being shown.
		Glide.with(getApplicationContext()).load(App.getUserPhotoUrl()).asBitmap().centerCrop().into(new BitmapImageViewTarget(DrawerListAdapter.drawerPhoto) {
			@Override
			protected void setResource(Bitmap resource) {
				RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), resource);
				circularBitmapDrawable.setCircular(true);
				DrawerListAdapter.drawerPhoto.setImageDrawable(circularBitmapDrawable);
			}
		});

		// Asks for several photo sizes but reads only photo_max below.
		VKRequest request = new VKRequest("users.get?fields=photo_50,photo_100,photo_200_orig,photo_200,photo_400_orig,photo_max,photo_max_orig");
		request.executeWithListener(new com.vk.sdk.api.VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				super.onComplete(response);
				Log.i(App.TAG, "onComplete: " + response.responseString);
				try {
					JSONObject person = response.json.getJSONArray("response").getJSONObject(0);
					String firstName = person.getString("first_name");
					String lastName = person.getString("last_name");
					String photoUrl = person.getString("photo_max");
					// Saves the fresh name and photo URL so the next setupDrawer shows them from
					// the cache.
					App.setUserInfo(firstName, lastName, photoUrl);
					DrawerListAdapter.drawerName.setText(String.format("%s %s", firstName, lastName));
					Glide.with(getApplicationContext()).load(photoUrl).asBitmap().centerCrop().into(new BitmapImageViewTarget(DrawerListAdapter.drawerPhoto) {
						@Override
						protected void setResource(Bitmap resource) {
							RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), resource);
							circularBitmapDrawable.setCircular(true);
							DrawerListAdapter.drawerPhoto.setImageDrawable(circularBitmapDrawable);
						}
					});
				} catch (JSONException ex) {
					// On a malformed reply the header keeps the cached name and photo.
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Offers one checkbox per distinct extension in the loaded documents; OK saves the checked set
	 * and switches to the filtered view.
	 */
	private void showFilterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.filter_dialog_title);

		Set<String> extensionsSet = new HashSet<>();
		Set<String> savedExtensionsSet = App.preferences.getStringSet(Docs.SP_FILTER_EXTENSIONS, new HashSet<String>());

		// Upper-cased so that "pdf" and "PDF" give one entry; the set removes duplicates.
		for (VKApiDocument document : Data.docsArray) {
			extensionsSet.add(document.ext.toUpperCase());
		}

		final String[] extensions = extensionsSet.toArray(new String[extensionsSet.size()]);
		boolean[] checked = new boolean[extensionsSet.size()];
		// Sorted after both arrays are sized, and checked is filled only after sorting, so each
		// flag matches its sorted label. Example: docs "txt", "pdf", "PDF" give ["PDF", "TXT"].
		Arrays.sort(extensions);

		for (int i = 0; i < extensions.length; i++) {
			checked[i] = savedExtensionsSet.contains(extensions[i]);
		}

		// The same set is reused as the edited selection, starting from the saved extensions.
		// Saved ones that no longer appear in any document stay in it.
		extensionsSet.clear();
		for (String s : savedExtensionsSet) {
			extensionsSet.add(s);
		}

		builder.setMultiChoiceItems(extensions, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
				if (isChecked) {
					extensionsSet.add(extensions[which]);
				} else {
					extensionsSet.remove(extensions[which]);
				}
			}
		});

		builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Saves the edited set, switches to the filter type and rebuilds the shown subset
				// before refreshing the adapter.
				App.editor.putStringSet(Docs.SP_FILTER_EXTENSIONS, extensionsSet);
				App.editor.apply();
				Data.showDocType = Docs.TYPE_FILTER;
				Data.setSubsetArray();
				App.updateDocType();
				DocsListFragment.adapter.notifyDataSetChanged();
			}
		});

		// Cancel drops the edits; the saved set is untouched.
		builder.setNegativeButton(R.string.action_cancel, null);

		builder.show();
	}

	/**
	 * Opens the one selected document in an external app and always leaves selection mode
	 * afterwards.
	 */
	private void openExternal() {
		int subDocId = Data.selectedIds.get(0);
		// Negative selected ids already refer to sub-documents
		if (subDocId >= 0) {
			// A non-negative selected id is turned into a sub-document position; example: -3
			// becomes position 3.
			subDocId = Data.getSubsetArrayPosition(subDocId);
		} else {
			subDocId = -subDocId;
		}
		String localPath = (String) Data.getSubDocField(subDocId, Data.DOC_FIELD_LOCAL_PATH);
		String extension = (String) Data.getSubDocField(subDocId, Data.DOC_FIELD_EXT);
		File file = new File(localPath);

		Boolean wasOpen = App.openFile(this, file, extension);
		// null from openFile means no local file yet; false means no app could open it.
		if (wasOpen == null) {
			Toast.makeText(this, R.string.file_not_downloaded, Toast.LENGTH_SHORT).show();
		} else if (!wasOpen) {
			Toast.makeText(this, R.string.file_cannot_open, Toast.LENGTH_SHORT).show();
		}
		docsListFragment.exitSelectionMode();
	}

	private void openAsText() {
		int subDocId = Data.selectedIds.get(0);
		// The raw id is passed. If a request is started, the viewer is opened from
		// onRequestPermissionsResult under PERMISSION_WRITE_EXTERNAL_OPEN_AS_TEXT.
		if (!checkWritePermission(subDocId, App.PERMISSION_WRITE_EXTERNAL_OPEN_AS_TEXT)) {
			docsListFragment.exitSelectionMode();
			return;
		}
		// Converted the same way as in openExternal, only after the permission check passes.
		if (subDocId >= 0) {
			subDocId = Data.getSubsetArrayPosition(subDocId);
		} else {
			subDocId = -subDocId;
		}
		Intent textViewerActivityIntent = new Intent(this, TextViewerActivity.class);
		textViewerActivityIntent.putExtra("sub_doc_id", subDocId);
		startActivity(textViewerActivityIntent);
		docsListFragment.exitSelectionMode();
	}

	/**
	 * Sends up to ten selected documents, as sub-document positions, to SendActivity.
	 */
	private void shareSelectedDocs() {
		int[] subDocIds = new int[Data.selectedIds.size()];
		if (subDocIds.length > 10) {
			// More than ten shows a toast; nothing is sent and selection mode stays on.
			Toast.makeText(this, R.string.send_doc_limit_exceeded, Toast.LENGTH_SHORT).show();
		} else {
			// Each id is converted like openExternal's; the positions keep the selection order.
			for (int i = 0; i < Data.selectedIds.size(); i++) {
				int id = Data.selectedIds.get(i);
				if (id >= 0) {
					subDocIds[i] = Data.getSubsetArrayPosition(id);
				} else {
					subDocIds[i] = -id;
				}
			}
			Intent sendActivityIntent = new Intent(this, SendActivity.class);
			sendActivityIntent.putExtra("sub_doc_ids", subDocIds);
			startActivity(sendActivityIntent);
			docsListFragment.exitSelectionMode();
		}
	}

	/**
	 * Copies the URL of the one selected document: a non-negative id is read with getDoc, a
	 * negative one with getSubDoc at its absolute value.
	 */
	private void copyURL() {
		int id = Data.selectedIds.get(0);
		String url;
		if (id >= 0) {
			url = Data.getDoc(id).url;
		} else {
			url = Data.getSubDoc(-id).url;
		}
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText("VK doc URL", url);
		clipboard.setPrimaryClip(clipData);
		Toast.makeText(this, R.string.message_url_copied, Toast.LENGTH_SHORT).show();
		docsListFragment.exitSelectionMode();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// VKSdk.onActivityResult returns false when the result is not a VK login; only then is the
		// superclass called.
		if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
			@Override
			public void onResult(VKAccessToken res) {
				App.setVkAccessToken(res);
				// The drawer is rebuilt so its header loads the new user's name and photo, then a
				// new list is shown.
				setupDrawer();
				showDocsList();
			}

			@Override
			public void onError(VKError error) {
				// A failed login only returns to welcome when no earlier token exists.
				if (App.vkToken == null) {
					showWelcomeScreen();
				}
			}
		})) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		final MainActivity mainActivity = this;
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting only hides the keyboard; filtering is already done by
				// onQueryTextChange.
				InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				View v = mainActivity.getCurrentFocus();
				// With nothing focused, a new unattached view is used for its window token.
				if (v == null) v = new View(mainActivity);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Pull-to-refresh is off while the query is not empty; each change reruns the
				// search, leaves selection mode and scrolls to the top.
				docsListFragment.swipeRefreshLayout.setEnabled(newText.length() == 0);
				Data.startSearch(newText);
				if (Data.selectionMode) {
					docsListFragment.exitSelectionMode();
				}
				docsListFragment.docsListView.scrollToPosition(0);
				return false;
			}
		});
		// Attach and detach follow the search field opening and closing: the add button is hidden
		// while it is open and shown again on close, when Data.docsAdded is also cleared.
		searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewDetachedFromWindow(View v) {
				docsListFragment.fab.show();
				Data.docsAdded.clear();
			}

			@Override
			public void onViewAttachedToWindow(View v) {
				docsListFragment.fab.hide();
			}
		});

		// Stored for later visibility changes in the back, drawer and selection handlers.
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Outside selection mode, the selection actions are hidden and filter shows only in the
		// filtered view; in selection mode changeToolbarIcons handles the items.
		if (!Data.selectionMode) {
			MenuItem menuFilter = menu.findItem(R.id.action_filter);
			MenuItem menuMarkStarred = menu.findItem(R.id.action_mark_starred);
			MenuItem menuMarkUnStarred = menu.findItem(R.id.action_remove_mark_starred);
			MenuItem menuDelete = menu.findItem(R.id.action_delete);
			MenuItem menuOpen = menu.findItem(R.id.action_open);
			MenuItem menuOpenText = menu.findItem(R.id.action_open_text);
			MenuItem menuShare = menu.findItem(R.id.action_share);
			MenuItem menuCopyURL = menu.findItem(R.id.action_copy_url);

			menuFilter.setVisible(Data.showDocType == Docs.TYPE_FILTER);
			menuMarkStarred.setVisible(false);
			menuMarkUnStarred.setVisible(false);
			menuDelete.setVisible(false);
			menuOpen.setVisible(false);
			menuOpenText.setVisible(false);
			menuShare.setVisible(false);
			menuCopyURL.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.action_open:
				// Open actions break rather than return, so the result comes from the superclass
				// call below.
				openExternal();
				break;
			case R.id.action_open_text:
				openAsText();
				break;
			case R.id.action_filter:
				showFilterDialog();
				return true;
			case R.id.action_mark_starred:
				docsListFragment.updateSelectedDocsStarred(true);
				return true;
			case R.id.action_remove_mark_starred:
				docsListFragment.updateSelectedDocsStarred(false);
				return true;
			case R.id.action_delete:
				docsListFragment.deleteDocs();
				return true;
			case R.id.action_share:
				shareSelectedDocs();
				return true;
			case R.id.action_copy_url:
				copyURL();
				return true;
			case R.id.action_refresh:
				// Reloading is skipped while an upload is running.
				if (!Docs.uploadingDoc) {
					docsListFragment.vkLoadDocs(false, true);
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void showSnackBarMessage(int messageResId) {
		// Snackbars are anchored to the list fragment's root view.
		Snackbar.make(docsListFragment.rootView, messageResId, Snackbar.LENGTH_SHORT).show();
	}

	@Override
	public void animateToolbar(boolean enterSelectMode) {
		int fromStatusBarColor;
		int fromToolbarColor;
		int toStatusBarColor;
		int toToolbarColor;

		// Entering selection fades from the primary colors to gray, and leaving does the reverse;
		// both animations start together.
		if (enterSelectMode) {
			fromStatusBarColor = R.color.colorPrimaryDarkTransparent;
			fromToolbarColor = R.color.colorPrimary;
			toStatusBarColor = R.color.status_bar_gray;
			toToolbarColor = R.color.toolbar_gray;
		} else {
			fromStatusBarColor = R.color.status_bar_gray;
			fromToolbarColor = R.color.toolbar_gray;
			toStatusBarColor = R.color.colorPrimaryDarkTransparent;
			toToolbarColor = R.color.colorPrimary;
		}

		App.getStatusBarAnimation(this, fromStatusBarColor, toStatusBarColor).start();
		App.getToolbarAnimation(this, toolbar, fromToolbarColor, toToolbarColor).start();
	}

	@Override
	public void updateToolbarTitle(int selectedCount) {
		// Zero selected restores the saved type title; otherwise the count is shown, such as "3".
		if (selectedCount == 0) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setupToolbarSavedTitle(toolbar);
		} else {
			toolbar.setTitle(String.valueOf(selectedCount));
		}
	}

	@Override
	public void changeToolbarIcons(boolean enterSelectMode) {
		MenuItem menuSearch = menu.findItem(R.id.action_search);
		MenuItem menuFilter = menu.findItem(R.id.action_filter);
		MenuItem menuMarkStarred = menu.findItem(R.id.action_mark_starred);
		MenuItem menuMarkUnStarred = menu.findItem(R.id.action_remove_mark_starred);
		MenuItem menuDelete = menu.findItem(R.id.action_delete);
		MenuItem menuShare = menu.findItem(R.id.action_share);
		MenuItem menuCopyURL = menu.findItem(R.id.action_copy_url);
		MenuItem menuRefresh = menu.findItem(R.id.action_refresh);

		// In selection mode the drawer icon becomes an up arrow that leaves selection mode; open,
		// open-as-text and copy visibility is set by updateToolbarIconsInSelection.
		if (enterSelectMode) {
			menuSearch.setVisible(false);
			menuFilter.setVisible(false);
			menuMarkStarred.setVisible(true);
			menuMarkUnStarred.setVisible(true);
			menuDelete.setVisible(true);
			menuShare.setVisible(true);
			menuCopyURL.setVisible(true);
			menuRefresh.setVisible(false);

			docsListFragment.fab.hide();
			drawerToggle.setDrawerIndicatorEnabled(false);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					docsListFragment.exitSelectionMode();
				}
			});
		} else {
			menuSearch.setVisible(true);
			menuFilter.setVisible(Data.showDocType == Docs.TYPE_FILTER);
			menuMarkStarred.setVisible(false);
			menuMarkUnStarred.setVisible(false);
			menuDelete.setVisible(false);
			menuShare.setVisible(false);
			menuCopyURL.setVisible(false);
			menuRefresh.setVisible(true);

			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			}
			// syncState brings the drawer icon back after the up arrow.
			drawerToggle.setDrawerIndicatorEnabled(true);
			drawerToggle.syncState();
			docsListFragment.fab.show();
		}
	}

	/**
	 * Sets the selection actions from the current selection: open, open-as-text and copy show only
	 * for exactly one item.
	 */
	@Override
	public void updateToolbarIconsInSelection() {
		MenuItem menuMarkStarred = menu.findItem(R.id.action_mark_starred);
		MenuItem menuMarkUnStarred = menu.findItem(R.id.action_remove_mark_starred);
		MenuItem menuDelete = menu.findItem(R.id.action_delete);
		MenuItem menuOpen = menu.findItem(R.id.action_open);
		MenuItem menuOpenText = menu.findItem(R.id.action_open_text);
		MenuItem menuCopyURL = menu.findItem(R.id.action_copy_url);

		menuOpen.setVisible(Data.selectedIds.size() == 1);
		menuOpenText.setVisible(Data.selectedIds.size() == 1);
		menuCopyURL.setVisible(Data.selectedIds.size() == 1);

		boolean starredSelected = false;
		boolean unStarredSelected = false;
		// Any negative id hides star, unstar and delete and returns at once. Otherwise the loop
		// stops as soon as both starred and unstarred items are seen; example: one of each shows
		// both star actions.
		for (int id : Data.selectedIds) {
			if (id < 0) {
				menuMarkStarred.setVisible(false);
				menuMarkUnStarred.setVisible(false);
				menuDelete.setVisible(false);
				return;
			}
			if ((Boolean) Data.getDocField(id, Data.DOC_FIELD_STARRED)) {
				starredSelected = true;
			} else {
				unStarredSelected = true;
			}
			if (starredSelected && unStarredSelected) {
				break;
			}
		}

		// With an empty selection the loop does nothing: delete shows and both star actions stay
		// hidden.
		menuDelete.setVisible(true);
		menuMarkStarred.setVisible(unStarredSelected);
		menuMarkUnStarred.setVisible(starredSelected);
	}

	@Override
	public boolean checkWritePermission(int subDocId) {
		return checkWritePermission(subDocId, App.PERMISSION_WRITE_EXTERNAL);
	}

	/**
	 * Returns true when writing is allowed, always so below API 23. Otherwise it keeps the id in
	 * docWaitingPermission, starts an asynchronous request and returns false. A second request
	 * overwrites the id kept by the first.
	 */
	public boolean checkWritePermission(int subDocId, int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionCheck = ContextCompat.checkSelfPermission(App.context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				docWaitingPermission = subDocId;
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return false;
			} else
				return true;
		} else {
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// PERMISSION_WRITE_EXTERNAL comes from checkWritePermission(int), and
		// PERMISSION_WRITE_EXTERNAL_OPEN_AS_TEXT comes from openAsText.
		if (requestCode == App.PERMISSION_WRITE_EXTERNAL) {
			// An empty grantResults, as when the request is cancelled, counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openDocWaitingPermission(true);
			} else {
				openDocWaitingPermission(false);
			}
		} else if (requestCode == App.PERMISSION_WRITE_EXTERNAL_OPEN_AS_TEXT) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The raw id kept by openAsText is converted here as openAsText would have done.
				int subDocId = docWaitingPermission;
				if (subDocId >= 0) {
					subDocId = Data.getSubsetArrayPosition(subDocId);
				} else {
					subDocId = -subDocId;
				}
				Intent textViewerActivityIntent = new Intent(this, TextViewerActivity.class);
				textViewerActivityIntent.putExtra("sub_doc_id", subDocId);
				startActivity(textViewerActivityIntent);
				docsListFragment.exitSelectionMode();
			} else
				openDocWaitingPermission(false);
		}
	}

	/**
	 * On denial it shows a dialog with a link to system settings. On grant it opens the waiting
	 * document in the built-in viewer that fits, or starts its download.
	 */
	private void openDocWaitingPermission(boolean permissionGranted) {
		if (!permissionGranted) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.permission_required);
			builder.setMessage(R.string.permission_write_description);
			builder.setPositiveButton(R.string.action_ok, null);
			builder.setNeutralButton(R.string.action_settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivity(intent);
					} catch (Exception ex) {
						Toast.makeText(MainActivity.this, R.string.settings_cannot_open, Toast.LENGTH_SHORT).show();
					}
				}
			});
			builder.show();
			return;
		} else if (Docs.checkType(Docs.TYPE_IMAGE, Data.getSubDoc(docWaitingPermission)) && SettingsFragment.getFileOpenImages()) {
			Intent imageViewerActivityIntent = new Intent(this, ImageViewerActivity.class);
			imageViewerActivityIntent.putExtra("start_doc_id", docWaitingPermission);
			startActivity(imageViewerActivityIntent);
		} else if (Data.getSubDocField(docWaitingPermission, Data.DOC_FIELD_EXT).equals("txt") && SettingsFragment.getFileOpenText()) {
			Intent textViewerActivityIntent = new Intent(this, TextViewerActivity.class);
			textViewerActivityIntent.putExtra("sub_doc_id", docWaitingPermission);
			startActivity(textViewerActivityIntent);
		} else if (Data.getSubDocField(docWaitingPermission, Data.DOC_FIELD_EXT).equals("epub") && SettingsFragment.getFileOpenBooks()) {
			Intent bookReaderActivityIntent = new Intent(this, BookReaderActivity.class);
			bookReaderActivityIntent.putExtra("sub_doc_id", docWaitingPermission);
			startActivity(bookReaderActivityIntent);
		} else {
			// downloadDocIds holds absolute array positions, so the sub-document position is
			// converted before the checks.
			int absPosition = Data.getArrayPosition(docWaitingPermission);
			String localPath = (String) Data.getSubDocField(docWaitingPermission, Data.DOC_FIELD_LOCAL_PATH);
			// A download starts only when there is no local path and none is in progress for this
			// document.
			if (localPath.isEmpty() && !Docs.downloadDocIds.contains(absPosition)) {
				Docs.downloadFile(absPosition, true, true, false);
				DocsListRVAdapter.startMonitoringDownloadProgress();
			}
		}
	}

	/**
	 * Handles drawer row clicks: settings and about open as fragments on the back stack, and
	 * document rows switch the shown type.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
			// Position 0 is the drawer header and 5 a divider; clicks there do nothing.
			if (i == 0 || i == 5) {
				return;
			}

			int closeDelay = 0;
			FragmentManager fragmentManager = getFragmentManager();

			// Settings (14) or about (15) replace the list. Any existing entry is popped first, so
			// the back stack keeps only the newest one.
			if (i == 14 || i == 15) {
				Fragment fragment;
				if (i == 14) {
					fragment = SettingsFragment.newInstance();
				} else {
					fragment = AboutFragment.newInstance();
				}

				String tag = getString(i == 14 ?
						R.string.tag_fragment_settings :
						R.string.tag_fragment_about);

				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.replace(R.id.mainFragmentLayout, fragment, tag);
				if (fragmentManager.getBackStackEntryCount() > 0) {
					fragmentManager.popBackStack();
				}
				ft.addToBackStack(null);
				ft.commit();

				// Gives the fragment change 300 ms before the drawer closes; without a transaction
				// it closes at once.
				closeDelay = 300;

				if (Data.selectionMode) {
					docsListFragment.exitSelectionMode();
				}
				// Search, filter and refresh do not apply to settings or about.
				menu.findItem(R.id.action_search).setVisible(false);
				menu.findItem(R.id.action_filter).setVisible(false);
				menu.findItem(R.id.action_refresh).setVisible(false);
			} else if (fragmentManager.getBackStackEntryCount() > 0) {
				App.editor.putBoolean(SP_EXIT_SETTINGS, true);
				App.editor.apply();
				fragmentManager.popBackStack();
				closeDelay = 300;
				menu.findItem(R.id.action_search).setVisible(true);
				menu.findItem(R.id.action_refresh).setVisible(true);
			}

			// Highlights the row now; the drawer closes and the title changes after the delay.
			drawerAdapter.selectedId = i;
			drawerAdapter.notifyDataSetChanged();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					drawerLayout.closeDrawer(Gravity.START);
					String[] titles = getResources().getStringArray(R.array.drawer_list_titles);
					toolbar.setTitle(titles[i]);
				}
			}, closeDelay);

			// Settings and about stop here so showDocType stays on the last document type.
			if (i == 14 || i == 15) {
				return;
			}

			MenuItem menuFilter = menu.findItem(R.id.action_filter);
			menuFilter.setVisible(false);

			// Maps the drawer position to the document type to show
			int type = Docs.TYPE_ALL;
			// Positions follow the drawer order; example: 9 is books and 10 archives, the reverse
			// of setupToolbarSavedTitle's mapping.
			switch(i) {
				case 1:
					type = Docs.TYPE_ALL;
					break;
				case 2:
					type = Docs.TYPE_DOWNLOADED;
					break;
				case 3:
					type = Docs.TYPE_STARRED;
					break;
				case 4:
					type = Docs.TYPE_FILTER;
					break;
				case 6:
					type = Docs.TYPE_IMAGE;
					break;
				case 7:
					type = Docs.TYPE_GIF;
					break;
				case 8:
					type = Docs.TYPE_TEXT;
					break;
				case 9:
					type = Docs.TYPE_BOOK;
					break;
				case 10:
					type = Docs.TYPE_ARCHIVE;
					break;
				case 11:
					type = Docs.TYPE_AUDIO;
					break;
				case 12:
					type = Docs.TYPE_VIDEO;
					break;
			}

			// The filtered view with no saved extensions opens the filter dialog instead.
			// showDocType then changes only when the dialog is confirmed, since OK sets TYPE_FILTER.
			if (type == Docs.TYPE_FILTER) {
				menuFilter.setVisible(true);
				Set<String> filter = App.preferences.getStringSet(Docs.SP_FILTER_EXTENSIONS, new HashSet<String>());
				if (filter.size() == 0) {
					showFilterDialog();
					return;
				}
			}

			// The type is stored and the visible subset rebuilt before the adapter is told to
			// redraw.
			Data.showDocType = type;
			App.updateDocType();
			Data.setSubsetArray();
			DocsListFragment.adapter.notifyDataSetChanged();
		}

	}

}
