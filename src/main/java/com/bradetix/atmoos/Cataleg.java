package com.bradetix.atmoos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Catalogue screen: one list row per pollutant. Tapping a row opens Contaminant for that
 * pollutant's id.
 */
public class Cataleg extends AppCompatActivity
{
    ListView listViewArticles;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cataleg);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // This must run before getSupportActionBar() below. Until a toolbar is set as the action
        // bar, that call can return null and the next line would throw.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // per habilitar botó per tornar endere

        // The first Folder argument is the id sent to Contaminant. It must equal one of the case
        // labels in that switch exactly, including letter case. An id with no matching case opens
        // a detail screen that keeps the layout's default content. The array order is the order of
        // the list.
        Folder [] arrayFolders = new Folder[] {
                // id, imatge, nom i descripció
                new Folder("pm", R.drawable.pm, getResources().getString(R.string.pmName), getResources().getString(R.string.pmDes)),
                new Folder("pm10", R.drawable.pm10, getResources().getString(R.string.pm10Name), getResources().getString(R.string.pm10Des)),
                new Folder("pm2_5", R.drawable.pm2_5, getResources().getString(R.string.pm2_5Name), getResources().getString(R.string.pm2_5Des)),
                new Folder("benzo", R.drawable.benzoapire, getResources().getString(R.string.benzoName), getResources().getString(R.string.benzoDes)),
                new Folder("metallsPesants", R.drawable.metalls, getResources().getString(R.string.metallsPesantsName), getResources().getString(R.string.metallsPesantsDes)),
                new Folder("voc", R.drawable.voc, getResources().getString(R.string.vocName), getResources().getString(R.string.vocDes)),
                new Folder("benze", R.drawable.benze, getResources().getString(R.string.benzeName), getResources().getString(R.string.benzeDes)),
                new Folder("meta", R.drawable.meta, getResources().getString(R.string.metaName), getResources().getString(R.string.metaDes)),
                new Folder("nox", R.drawable.nox, getResources().getString(R.string.noxName), getResources().getString(R.string.noxDes)),
                new Folder("no2", R.drawable.no2, getResources().getString(R.string.no2Name), getResources().getString(R.string.no2Des)),
                new Folder("n2o", R.drawable.n2o, getResources().getString(R.string.n2oName), getResources().getString(R.string.n2oDes)),
                new Folder("co", R.drawable.co, getResources().getString(R.string.coName), getResources().getString(R.string.coDes)),
                new Folder("o3", R.drawable.o3, getResources().getString(R.string.o3Name), getResources().getString(R.string.o3Des)),
                new Folder("nh3", R.drawable.nh3, getResources().getString(R.string.nh3Name), getResources().getString(R.string.nh3Des)),
                new Folder("so2", R.drawable.so2, getResources().getString(R.string.so2Name), getResources().getString(R.string.so2Des)),
                new Folder("co2", R.drawable.co2, getResources().getString(R.string.co2Name), getResources().getString(R.string.co2Des)),
        };

        final FolderAdapter adapter = new FolderAdapter(this, R.layout.list_row, arrayFolders); // identifiquem l'adaptador de la classe FolderAdapter amb el layout anomenat list_row i el contingut de arrayFolders

        listViewArticles = findViewById(R.id.listView);

        listViewArticles.setAdapter(adapter);

        listViewArticles.setOnItemClickListener(new AdapterView.OnItemClickListener()  // crea una instància per detectar quina opció es selecciona
        {  // onItemClick serà la funció que respondrà quan es seleccioni una opció
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) // obtenim quina opció s'ha clicat via posició (id no es fa servir)
            {
                Intent intent = new Intent(Cataleg.this, Contaminant.class); // definim un Intent que contindrà un objecte type Intent
                // The key "idContaminant" must match the one Contaminant reads with
                // getStringExtra. The item is cast to Folder, so the adapter must only hold Folder
                // objects.
                intent.putExtra("idContaminant", adapter.getItem(position).idContaminant); // el mètode putExtra ens permet afegir valors a l'objecte, en aquest cas el següent en el format ("nom atribut", atribut)
                startActivity(intent); // a partir d'aquí s'intenta carregar la nova activitat
            }
        });

    }
}
