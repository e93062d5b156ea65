package com.bravarix.LinuxInstall.sqllite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ServicesBDD {
	public static final String MSG_TAG = "LinuxInstaller -> ServicesBDD";

	private static final int VERSION_BDD = 1;

	private static final String NOM_BDD = "services.db";

	private static final String TABLE_SERVICES = "table_services";
	private static final String COL_ID = "ID";
	private static final int NUM_COL_ID = 0;
	private static final String COL_NAME = "NAME";
	private static final int NUM_COL_NAME = 1;
	private static final String COL_ENABLED = "Enabled";
	private static final int NUM_COL_ENABLED = 2;

	private SQLiteDatabase bdd;

	private MaBaseServervices maBaseSQLite;

	public ServicesBDD(Context context){
		maBaseSQLite = new MaBaseServervices(context, NOM_BDD, null, VERSION_BDD);
	}

	public void open(){
		try{
			bdd = maBaseSQLite.getWritableDatabase();
		}catch (Exception e){
			Log.e(MSG_TAG, "e");
		}
	}

	public void close(){
		bdd.close();
	}

	public SQLiteDatabase getBDD(){
		return bdd;
	}

	public long insertService(ServicesSQL service){
		//Création d'un ContentValues (fonctionne comme une HashMap)
		ContentValues values = new ContentValues();
		//on lui ajoute une valeur associée à une clé (qui est le nom de la colonne dans laquelle on veut mettre la valeur)
		values.put(COL_NAME, service.getName());
		values.put(COL_ENABLED, service.getEnabled());
		//on insère l'objet dans la BDD via le ContentValues
		return bdd.insert(TABLE_SERVICES, null, values);
	}

	public int updateService(int id, ServicesSQL service){
		//La mise à jour d'un service dans la BDD fonctionne plus ou moins comme une insertion
		//il faut simplement préciser quel service on doit mettre à jour grâce à l'ID
		ContentValues values = new ContentValues();
		values.put(COL_NAME, service.getName());
		values.put(COL_ENABLED, service.getEnabled());
		return bdd.update(TABLE_SERVICES, values, COL_ID + " = " +id, null);
	}

	public int removeServiceWithID(int id){
		//Suppression d'un service de la BDD grâce à l'ID
		return bdd.delete(TABLE_SERVICES, COL_ID + " = " +id, null);
	}

	public ServicesSQL getServiceWithName(String name){
		//Récupère dans un Cursor les valeurs correspondant à un service contenu dans la BDD (ici on sélectionne le service grâce à son nom)
		Cursor c = bdd.query(TABLE_SERVICES, new String[] {COL_ID, COL_NAME, COL_ENABLED}, COL_NAME + " LIKE ?", new String[] {name}, null, null, null);
		return cursorToServices(c);
	}

	//Cette méthode permet de convertir un cursor en un service
	private ServicesSQL cursorToServices(Cursor c)					{
		//si aucun élément n'a été retourné dans la requête, on renvoie null
		if (c.getCount() == 0)
			return null;

		//Sinon on se place sur le premier élément
		c.moveToFirst();
		//On crée un service
		ServicesSQL services = new ServicesSQL();
		//on lui affecte toutes les infos grâce aux infos contenues dans le Cursor
		services.setId(c.getInt(NUM_COL_ID));
		services.setName(c.getString(NUM_COL_NAME));
		services.setEnabled(c.getString(NUM_COL_ENABLED));
		//On ferme le cursor
		c.close();

		//On retourne le service
		return services;
	}
}
