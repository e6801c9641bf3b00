/*
 * Places a prebuilt SQLite dictionary in the app's database folder and opens it directly by path.
 * manageDatabase runs first: it pulls study-plan data out of any older versioned file, then, if
 * the current file is missing, joins the asset parts into it. openDataBase then opens that file
 * read-write. onCreate and onUpgrade do nothing, since the schema comes with the asset. The file
 * name embeds DB_VERSION, so raising the version turns the existing file into an older one to
 * migrate on the next run.
 */
package com.zalnotor.bd;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONArray;

public class DatabaseHelper extends SQLiteOpenHelper { 
	public static final String DATABASE_FILE_FOLDER_NAME = "db/";
	private static final String DATABASE_FILE_PREFIX = "pbd";
	private static final String DATABASE_FILE_POSTFIX = ".db";
	/**
	 * With 8 the current file is "pbd8.db"; any other file named pbd*.db in the folder counts as
	 * an older version.
	 */
	private static final int DB_VERSION = 8;
	/**
	 * Parts are appended in this order, so adding or reordering entries changes the assembled
	 * file.
	 */
	private static final String[] FILE_PARTS = new String[]{"db.db.001", "db.db.002", "db.db.003", "db.db.004", "db.db.005", "db.db.006", "db.db.007", "db.db.008"};

    //The Android's default system path of your application database.
    private final String DB_PATH;

    private SQLiteDatabase myDataBase; 

    private Context context;

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public DatabaseHelper(Context context) { 
    	
    	super(context, getDBName(context) , null, getVersionNo(context) );
        this.context = context;
        DB_PATH = getDatabasePath(context);
    }
    
    private static String getDBName(Context context){
		String ret = "";
		try {
			ret = DATABASE_FILE_PREFIX + getVersionNo(context) + DATABASE_FILE_POSTFIX;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
    
    private static int getVersionNo(Context context){
		return DB_VERSION;
	}

    /**
     * Opens the database.
     */
    public void openDataBase() throws SQLException{
        //Open the database
        String myPath = DB_PATH + getDBName(context);
        // These flags without OPEN_READONLY open read-write and skip the LOCALIZED collator; the
        // file must already exist, since CREATE_IF_NECESSARY is not set.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    @Override
	public synchronized void close() {
	    // Closes the handle from openDataBase first, then whatever the base helper opened.
	    if(myDataBase != null)
		    myDataBase.close();
	    super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
 
    private static String getDatabasePath(Context context){
    	// Only the parent of the returned path is used, which is the app's databases directory;
    	// the trailing slash lets openDataBase append the file name directly.
    	return context.getDatabasePath(DATABASE_FILE_PREFIX).getParent() + "/";
    }
	
	public static boolean databaseFileExists(Context context){
		boolean ret = false;
		try {
			String databaseFileName = getDBName(context);
			File pFile = new File(getDatabasePath(context));
			File dbFile = new File(pFile, databaseFileName);
			ret = dbFile.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns study-plan values from migrated files as a flat array with two entries per row, from
	 * elements 1 and 2, so two rows give four entries. The array is empty when nothing was
	 * migrated, and errors are printed, not thrown.
	 */
	public static JSONArray manageDatabase(Context context){
		JSONArray jsonArray = new JSONArray();

		try {

			String databaseFileName = getDBName(context);
			File pFile = new File(getDatabasePath(context));
			File dbFile = new File(pFile, databaseFileName);

			if(pFile.exists()){
				if(pFile.isDirectory()){

					File[] files = pFile.listFiles();
					if(files != null && files.length>0){
						for (int i = 0; i < files.length; i++){
							// Only files other than the current one that match pbd*.db are
							// migrated; other names in the folder are left alone.
							if(files[i].isFile() && !files[i].getName().equals(databaseFileName)){
								try {
									if(files[i].getName().endsWith(DatabaseHelper.DATABASE_FILE_POSTFIX) && files[i].getName().startsWith(DatabaseHelper.DATABASE_FILE_PREFIX)){
										// The old file takes the current name so initDB opens it;
										// after its study plan is read it is deleted, and the
										// fresh copy is built from assets below.
										files[i].renameTo(dbFile);
										DatabaseAccessor.initDB(context);
										List<String[]> studyPlan = DatabaseAccessor.getStudyPlanWithEnglishWord();

										if(studyPlan.size() > 0){
											int len = studyPlan.size();
											for(int j=0; j<len; j++){
												jsonArray.put(studyPlan.get(j)[1]);
												jsonArray.put(studyPlan.get(j)[2]);
											}
										}

										DatabaseAccessor.closeDB();

										dbFile.delete();
										files[i].delete();
									}
								} catch (Exception e) {
									e.printStackTrace();
									// An old file that can't be read is closed and not kept as
									// the current database
									DatabaseAccessor.closeDB();
									dbFile.delete();
								}
							}
						}
					}

				}else {
					// A plain file holding the folder's name is replaced by a directory.
					pFile.delete();
					pFile.mkdirs();
				}
			}else {
				pFile.mkdirs();
			}

			if(dbFile.exists() == false){
				// Runs on a first install and after each migration, since both leave no current
				// file.
				try (OutputStream myOutput = new FileOutputStream(dbFile)) {
					byte[] buffer = new byte[1024];
					int length;
					for(int i=0, max=FILE_PARTS.length; i<max; i++){
						try (InputStream myInput = context.getAssets().open(DatabaseHelper.DATABASE_FILE_FOLDER_NAME + FILE_PARTS[i])) {
							// Each part is streamed whole in 1 KB reads; read returns -1 at the
							// end, which stops the loop.
							while ((length = myInput.read(buffer))>0){
								myOutput.write(buffer, 0, length);
							}
						}
					}
					myOutput.flush();
				} catch (Exception e) {
					// A part-copied file would pass the exists() check on the next start
					dbFile.delete();
					// The outer catch only prints this, so the caller still gets the array while
					// databaseFileExists reports false.
					throw e;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonArray;
	}

}
