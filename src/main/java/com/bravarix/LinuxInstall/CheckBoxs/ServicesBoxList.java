/*
 * Builds a list screen with one checkbox row for each script found in the distribution's
 * /etc/init.d directory. For each name it looks up a saved state in the services database. Names
 * not yet stored get a default state from the application and are inserted as new records, so
 * later visits read the stored value instead. The database is opened before the loop and closed
 * after it, and the adapter is attached once every row has been added. A tap on a row calls that
 * row view's toggleCheckBoxState before the normal list handling runs.
 */
package com.bravarix.LinuxInstall.CheckBoxs;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.bravarix.LinuxInstall.LinuxInstallerApplication;
import com.bravarix.LinuxInstall.R;
import com.bravarix.LinuxInstall.sqllite.ServicesBDD;
import com.bravarix.LinuxInstall.sqllite.ServicesSQL;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ServicesBoxList extends ListActivity
{
    public final static String MSG_TAG = "LinuxInstaller -> " + ServicesBoxList.class.getSimpleName();
    private ExtendedCheckBoxListAdapter mListAdapter;
    private LinuxInstallerApplication application = null;
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		application = (LinuxInstallerApplication) getApplication();
		super.onCreate(savedInstanceState);
		setContentView (R.layout.checkboxs);
		mListAdapter = new ExtendedCheckBoxListAdapter(this);
		
		//Ouverture de la base de donnée
		ServicesBDD servicesBdd = new ServicesBDD(this);
		servicesBdd.open();
		
		int i;
		File initDir = new File(application.getDistroPath() + "/etc/init.d/");
        CharSequence names[] = initDir.list();
        // File.list returns null when the directory is missing or unreadable; swapping in an empty
        // array lets the sort and both loops run and produce an empty list.
        if (names == null)
            names = new CharSequence[0];
        // Rows are added in array order, so this sort decides the order shown on screen.
        Arrays.sort( names );
        ArrayList<CharSequence> kept = new ArrayList<CharSequence>();
        for( i=0; i != names.length; i++)
        {
        	// Enlève certaines entrées
            if(names[i].equals("README") || names[i].equals("depend.boot") || names[i].equals("depend.start") || names[i].equals("depend.stop"))
            continue;
            kept.add(names[i]);
        }
        CharSequence services[] = kept.toArray(new CharSequence[0]);
        for (i = 0; i != services.length; i++) 
        {
        	ServicesSQL service = new ServicesSQL(services[i].toString(), "false");
        	// getServiceWithName matches with SQL LIKE and returns the first matching row, or null
        	// when nothing matches.
        	ServicesSQL serviceFromBdd = servicesBdd.getServiceWithName(service.getName());
        	if(serviceFromBdd == null)
        	{
        		if(application.DefaultServiceState(services[i]))
        		{
        			service.setEnabled("true");
                	mListAdapter.addItem(new ExtendedCheckBox(services[i].toString(), true));
        		}
        		else
        		{
                	mListAdapter.addItem(new ExtendedCheckBox(services[i].toString(), false));
        		}
                // Inserting the default here means the next visit takes the stored-value branch
                // below instead of asking the application again.
                servicesBdd.insertService(service);
        	}
        	else
        	{
        		Log.d(MSG_TAG, "Boxs " + services[i] + "=not null and is " + service.getEnabled());
        		// The enabled column holds text, so any stored value other than the exact string
        		// "true" shows as unchecked.
        		if(serviceFromBdd.getEnabled().equals("true"))
        		{
        			mListAdapter.addItem(new ExtendedCheckBox(services[i].toString(), true));
        		}
        		else
        		{
                	mListAdapter.addItem(new ExtendedCheckBox(services[i].toString(), false));
        		}
        	}
        }
        //On ferme la base de données
        servicesBdd.close();
        setListAdapter(mListAdapter);
	}
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	if(v != null)
    	{
	    	ExtendedCheckBoxListView currentView = (ExtendedCheckBoxListView) v;
	        if(currentView != null)
	        	currentView.toggleCheckBoxState();
    	}
    	super.onListItemClick(l, v, position, id);
    }
}
