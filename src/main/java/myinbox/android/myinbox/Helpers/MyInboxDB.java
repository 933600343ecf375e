/*
 * Declares the app's single Room database file, "myinbox", at schema version 2, over five entity
 * tables, and hands out the thread and folder DAOs. getInstance builds the database on the first
 * call and returns the same object after that. The step from version 1 to 2 only logs and changes
 * no tables.
 */
package myinbox.android.myinbox.Helpers;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.util.Log;

import myinbox.android.myinbox.Dataclasses.Attachments;
import myinbox.android.myinbox.Dataclasses.Folder;
import myinbox.android.myinbox.Dataclasses.Message;
import myinbox.android.myinbox.Dataclasses.MessageFolders;
import myinbox.android.myinbox.Interfaces.FolderDAO;
import myinbox.android.myinbox.Interfaces.ThreadDAO;

/**
 * Thread is written with its full package name here, because the bare name would otherwise resolve
 * to java.lang.Thread.
 */
@Database(entities = {myinbox.android.myinbox.Dataclasses.Thread.class, Folder.class, MessageFolders.class, Message.class, Attachments.class}, version = 2)
public abstract class MyInboxDB extends RoomDatabase {
    private static MyInboxDB myInboxDB = null;

    public abstract ThreadDAO threadDAO();
    public abstract FolderDAO folderDAO();

    // The method is synchronized, so two threads making the first call at once cannot build two
    // databases.
    public static synchronized MyInboxDB getInstance(Context context){
        if(myInboxDB == null){
            //Data migration from v1 to v2
            Migration MIGRATION_1_2 = new Migration(1, 2) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    int oldVersion = database.getVersion();
                    Log.v("Old version", oldVersion+"");
                }
            };
            // The application context is used so the shared instance does not hold on to the
            // caller's Activity.
            myInboxDB =  Room.databaseBuilder(context.getApplicationContext(),MyInboxDB.class,"myinbox")
                    .addMigrations(MIGRATION_1_2)
                    .build();
        }
        return myInboxDB;
    }
}
