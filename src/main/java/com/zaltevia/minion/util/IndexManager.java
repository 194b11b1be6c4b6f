package com.zaltevia.minion.util;

import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.AddOnSort;
import com.zaltevia.minion.model.Category;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.model.GameVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * Lucene indexer.  Indexes AddOns by game into installed and available.
 * Provides search methods.
 */
public class IndexManager {
	
	/** The logger. */
	private static final Logger logger = Logger.getLogger(IndexManager.class.getName());
	
	/** The singleton instance of this class */
	private static IndexManager instance = null;
	
	/** The index. */
	private Directory idx;
	
	/** The writer. */
	private IndexWriter writer;

	/** The installed add ons. */
	private ListView<AddOn> installedAddOns;
	
	/** The available add ons. */
	private ListView<AddOn> availableAddOns;
	
	/** The search installed. */
	private TextField searchInstalled;
	
	/** The search available. */
	private TextField searchAvailable;
	
	/** The installed ascending. */
	private boolean installedAscending = true;
	
	/** The available ascending. */
	private boolean availableAscending = true;
	
	/** The current installed sort. */
	private AddOnSort currentInstalledSort = AddOnSort.TITLE;
	
	/** The current available sort. */
	private AddOnSort currentAvailableSort = AddOnSort.DOWNLOADS;
	
	/** The category combo box. */
	private ComboBox<Category> categoryComboBox;

	/**
	 * Instantiates a new index manager.
	 */
	private IndexManager() {
		try {
			// In-memory index
			idx = new RAMDirectory();
			IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_43, new StandardAnalyzer(Version.LUCENE_43));
			// CREATE mode on an in-memory directory means the index starts empty every run and is
			// filled only through indexAddOns and reIndex.
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			writer = new IndexWriter(idx, iwc);
			// Committing the empty index right away lets getIndexSearcher open a reader before any
			// addon has been indexed.
			writer.commit();		
		} 
		catch (IOException ex) {
			logger.severe(ex.toString());
		}
	}
	
	/**
	 * Gets the single instance of IndexManager.
	 *
	 * @return single instance of IndexManager
	 */
	public static IndexManager getInstance() {
		// The static logger doubles as the lock object; the first caller builds the index.
		synchronized(logger) {
			if(instance == null) {
				instance = new IndexManager();
			}
		}

		return instance;
	}
		
	/**
	 * Shut down the index and close our index writer.
	 */
	public void shutdown() {
		try {
			writer.close();
		} 
		catch (IOException ex) {
			logger.severe(ex.toString());
		}
	}

	/**
	 * Sets the installed add ons.
	 *
	 * @param installedAddOns the new installed add ons
	 */
	public void setInstalledAddOns(ListView<AddOn> installedAddOns) {
		this.installedAddOns = installedAddOns;
	}

	/**
	 * Sets the available add ons.
	 *
	 * @param availableAddOns the new available add ons
	 */
	public void setAvailableAddOns(ListView<AddOn> availableAddOns) {
		this.availableAddOns = availableAddOns;
	}
	
	/**
	 * Sets the search installed.
	 *
	 * @param searchInstalled the new search installed
	 */
	public void setSearchInstalled(TextField searchInstalled) {
		this.searchInstalled = searchInstalled;
	}
	
	/**
	 * Sets the search available.
	 *
	 * @param searchAvailable the new search available
	 */
	public void setSearchAvailable(TextField searchAvailable) {
		this.searchAvailable = searchAvailable;
	}
	
	/**
	 * Toggle installed ascending.
	 *
	 * @return true, if successful
	 */
	public boolean toggleInstalledAscending() {
		// Returns the new direction; true means ascending.
		installedAscending = !installedAscending;
		return installedAscending;
	}
	
	/**
	 * Toggle available ascending.
	 *
	 * @return true, if successful
	 */
	public boolean toggleAvailableAscending() {
		availableAscending = !availableAscending;
		return availableAscending;		
	}
	
	/**
	 * Sets the current installed sort.
	 *
	 * @param currentInstalledSort the new current installed sort
	 */
	public void setCurrentInstalledSort(AddOnSort currentInstalledSort) {
		this.currentInstalledSort = currentInstalledSort;
	}
	
	/**
	 * Sets the current available sort.
	 *
	 * @param currentAvailableSort the new current available sort
	 */
	public void setCurrentAvailableSort(AddOnSort currentAvailableSort) {
		this.currentAvailableSort = currentAvailableSort;
	}
	
	/**
	 * Gets the index searcher.
	 *
	 * @return the index searcher
	 */
	public IndexSearcher getIndexSearcher() {
		IndexSearcher searcher = null;
		try {
			// Each call opens a fresh reader, which sees only what was committed. Documents added
			// but not yet committed are not found.
			searcher = new IndexSearcher(DirectoryReader.open(idx));
		} 
		catch (IOException ex) {
			logger.severe(ex.toString());
		}
		
		return searcher;
	}
	
	/**
	 * Inserts the AddOns of a game config into our Lucene index.
	 *
	 * @param gameConfig the game config
	 */
	public synchronized void indexAddOns(GameConfig gameConfig) {
		Document doc;
		for(AddOn addOn : gameConfig.getAddOns()) {
			doc = new Document();
			
			// Store the uid
			doc.add(new StringField("uid",addOn.getUid(),Field.Store.YES));
			doc.add(new StringField("game-id",gameConfig.getGameHeader().getGameId(),Field.Store.NO));
			
			// Documents are only added here. One commit after the loop makes the whole game
			// visible to searches.
			index(addOn,doc);
		}

		try {
			writer.commit();
		} 
		catch(IOException ex) {
			logger.severe(ex.toString());
		}		
	}
	
	/**
	 * Index add on for filtering and searching.
	 *
	 * @param addOn the add on
	 * @param doc the doc
	 */
	private synchronized void index(AddOn addOn, Document doc) {
		try {
			populateDocument(doc, addOn);
			writer.addDocument(doc);
		} 
		catch (IOException ex) {
			logger.severe(ex.toString());
		}
	}
	
	/**
	 * Re index.
	 *
	 * @param addOn the add on
	 */
	public synchronized void reIndex(AddOn addOn) {
		try {
			Document doc = new Document();
			doc.add(new StringField("uid",addOn.getUid(), Field.Store.YES));
			doc.add(new StringField("game-id", addOn.getGameId(), Field.Store.NO));
			populateDocument(doc,addOn);
			// Replaces every document whose uid term matches, whatever its game-id, then commits
			// so the change is searchable at once.
			writer.updateDocument(new Term("uid", addOn.getUid()), doc);			
			writer.commit();
		}
		catch(IOException ex) {
			logger.severe(ex.toString());
		}
	}
		
	/**
	 * Populate document.
	 *
	 * @param doc the doc
	 * @param addOn the add on
	 * @return the document
	 */
	private Document populateDocument(Document doc, AddOn addOn) {
		// Numeric totals
		doc.add(new LongField("downloads", addOn.getUiDownloadTotal(), Field.Store.NO));
		doc.add(new LongField("favorites", addOn.getUiFavoriteTotal(), Field.Store.NO));

		// Common fields
		doc.add(new StringField("name", addOn.getUiName().toLowerCase(), Field.Store.NO));
		doc.add(new StringField("author", addOn.getUiAuthorName().toLowerCase(), Field.Store.NO));
		// Dates are indexed as hour-precision strings whose text order matches time order, so they
		// can be sorted.
		doc.add(new StringField("date",DateTools.dateToString(addOn.getUiDate(), DateTools.Resolution.HOUR), Field.Store.NO));

		// Directories
		List<String> dirs = addOn.getUiDirs();
		if (dirs != null) {
			for (String dir : dirs) {
				doc.add(new StringField("dirs", dir.trim().toLowerCase(), Field.Store.NO));
			}
		}
		
		// Installed in game
		for(GameInstall installedGame : addOn.getInstalledInGames()) {
			// Ids are trimmed and lowercased; search looks them up with a lowercased unique game
			// id.
			doc.add(new StringField("installed-in-games", installedGame.getUniqueGameId().trim().toLowerCase(), Field.Store.NO));
		}

		// AddOn category
		String catId = addOn.getCategoryId();
		if (catId != null) {				
			// Requires a game config registered under the addon's game id. A category id missing
			// from that config is logged, and the addon gets no category fields.
			Category cat = GameManager.getInstance().getGameConfigs().get(addOn.getGameId()).getCategoryMap().get(catId);
			if (cat != null) {
				doc.add(new StringField("category", cat.getUiCatTitle(), Field.Store.NO));					
				doc.add(new StringField("catid", cat.getUiCatId(), Field.Store.NO));
			}
			else if(logger.isLoggable(Level.WARNING)) {
				logger.warning(new StringBuilder("Bad category: ").append(addOn.getCategoryId()).append(" in UID: ").append(addOn.getUid()).toString());
			}
		}

		// Compatibility Info
        if (addOn.getCompatabilities() != null) {
        	for (GameVersion compat : addOn.getCompatabilities()) {
        		// Name and version are added only as a pair, so both fields are present or neither
        		// is.
        		if (compat.getName() != null && compat.getVersion() != null) {
            		StringField compatName = new StringField("compat.name", compat.getName(), Field.Store.NO);
            		doc.add(compatName);
            		StringField compatVersion = new StringField("compat.version", compat.getVersion(), Field.Store.NO);
            		doc.add(compatVersion);
        		}
			}
		}
		
		return doc;
	}
	
	/**
	 * Gets the sort object based on whether the current tab is installed, and
	 * what view/sort type.
	 *
	 * @param installed the installed
	 * @return the sort
	 */
	private Sort getSort(boolean installed) {
		
		// Each tab uses its own sort and direction; by default installed sorts by title and
		// available by downloads, both ascending.
		return installed ?
				installedAscending? currentInstalledSort.getAscendingSort() : currentInstalledSort.getDescendingSort() :
				availableAscending? currentAvailableSort.getAscendingSort() : currentAvailableSort.getDescendingSort();
	}
	
	/**
	 * Search.
	 *
	 * @param gameInstall the game install
	 * @param installed the installed
	 */
	public void search(GameInstall gameInstall, boolean installed) {
		final List<AddOn> hits = new ArrayList<>();
		IndexSearcher searcher = getIndexSearcher();
		BooleanQuery q = new BooleanQuery();
		BooleanQuery inner = new BooleanQuery();
		// The text is lowercased and wrapped in wildcards, so "Bag" becomes "*bag*" and matches
		// any of the four fields containing it. Empty text gives "**", which matches every addon,
		// since each has a name term.
		StringBuilder sb = new StringBuilder(installed ? searchInstalled.getText().toLowerCase() : searchAvailable.getText().toLowerCase());
		sb.insert(0, "*").append("*");

		inner.add(new WildcardQuery(new Term("name", sb.toString())),BooleanClause.Occur.SHOULD);
		inner.add(new WildcardQuery(new Term("author", sb.toString())),BooleanClause.Occur.SHOULD);
		inner.add(new WildcardQuery(new Term("compat.version", sb.toString())),BooleanClause.Occur.SHOULD);
		inner.add(new WildcardQuery(new Term("compat.name", sb.toString())),BooleanClause.Occur.SHOULD);

		// Filter by search term(s)
		q.add(inner, BooleanClause.Occur.MUST);

		// Always filter by game
		q.add(new TermQuery(new Term("game-id", gameInstall.getGameConfig().getGameHeader().getGameId())), BooleanClause.Occur.MUST);
		
		if (installed) {
			// Filter by addons that are installed in this specific game install
			q.add(new TermQuery(new Term("installed-in-games", gameInstall.getUniqueGameId().toLowerCase())), BooleanClause.Occur.MUST);
		}
		else if (categoryComboBox.getSelectionModel().getSelectedIndex() > 0) {
			// Search is for available AddOns, add category selection
			q.add(new TermQuery(new Term("catid", categoryComboBox.getSelectionModel().getSelectedItem().getUiCatId())), BooleanClause.Occur.MUST);
		}
		
		TopFieldDocs docs = null;
		try {
			// At most 10000 hits are returned, in the current sort order.
			docs = searcher.search(q, 10000, getSort(installed));
		} 
		catch (IOException ex) {
			logger.severe(ex.toString());
		}
		
		if (docs != null) {
			ScoreDoc[] sds = docs.scoreDocs;
			for (ScoreDoc sd : sds) {
				try {
					hits.add(gameInstall.getGameConfig().getAddOn(searcher.doc(sd.doc).getField("uid").stringValue()));			
				} 
				catch (IOException ex) {
					logger.severe(ex.toString());
				}
			}
			final ListView<AddOn> lv = installed ? installedAddOns : availableAddOns;
			// The list view is replaced on the FX application thread, since search may run on
			// another thread.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					lv.setItems(FXCollections.observableList(hits));	
				}
			});
		}
		else if(logger.isLoggable(Level.WARNING)) {
			logger.warning("TopDocs is null.");
		}
	}
	
	/**
	 * Sets the category combo box.
	 *
	 * @param categoryComboBox the new category combo box
	 */
	public void setCategoryComboBox(ComboBox<Category> categoryComboBox) {
		this.categoryComboBox = categoryComboBox;
	}
}
