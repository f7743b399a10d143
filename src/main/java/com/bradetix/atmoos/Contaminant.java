/*
 * Shows the detail page for one pollutant chosen in the Cataleg list. onCreate inflates the
 * layout, reads the "idContaminant" string extra that Cataleg puts in its Intent, and a switch on
 * that id fills one image and five text views from resources named after the same id. Three
 * buttons then each toggle one of the cause, consequence and further-data texts between VISIBLE
 * and GONE, keeping the current state in a matching Boolean field. Every id in Cataleg's array has
 * a case here, so adding a pollutant needs a Folder entry there and a case here with the same id
 * string.
 */
package com.bradetix.atmoos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

/**
 * Expects to be started with the "idContaminant" extra; it keeps no state beyond the fields below,
 * which get their default values again whenever Android creates a new instance of the activity.
 */
public class Contaminant extends AppCompatActivity
{
    /**
     * Id received from the Intent; it picks which resources the switch loads. It is stored as a
     * field but only read during onCreate.
     */
    String idContaminant;
    /**
     * Visibility flags for tvCausant, tvConse and tvMesDades; true means the handler last made
     * that text VISIBLE. They start false and are not saved in the Bundle, so after the activity
     * is recreated the next click on any button shows its text. Each is initialised, so
     * auto-unboxing in the if tests never meets null.
     */
    Boolean causant = false, conse = false, mesDades = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, otherwise the lookups return null
        // and the casts and setText calls fail.
        setContentView(R.layout.activity_contaminant);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Makes the layout's Toolbar the action bar; the getSupportActionBar call further down
        // depends on this having run first.
        setSupportActionBar(toolbar);

        // The floating button only shows a long Snackbar with a fixed text, anchored to the tapped
        // view; it does not touch the pollutant data or the flags.
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // Shows the up arrow in the toolbar. Because it comes after setSupportActionBar, it
        // applies to the toolbar set above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // per habilitar botó per tornar endere

        // Rebem paràmetres de l'activitat anterior
        Intent intent = getIntent(); // rebem l'intent de la pàgina anterior
        // Reads the key Cataleg writes with putExtra; the key string must match exactly on both
        // sides, or this returns null.
        idContaminant = intent.getStringExtra("idContaminant");

        // A String switch compares with equals, so ids are case-sensitive, and a null id throws
        // NullPointerException here. An id with no case leaves every view as the layout defines
        // it, since there is no default branch. Each case follows one pattern: a drawable into
        // ivContaminant, then that id's Name, Des, Causant, Conse and MesDades strings into the
        // five TextViews.
        switch (idContaminant)
        {
            // For example, id "pm" loads R.drawable.pm and the strings pmName, pmDes, pmCausant,
            // pmConse and pmMesDades; the other cases swap in their own prefix, with two drawable
            // exceptions noted below.
            case "pm":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.pm); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.pmName));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.pmDes));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.pmCausant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.pmConse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.pmMesDades));
                // Each case ends with break; without it control would fall into the next case and
                // overwrite the views with the next pollutant's data.
                break;
            case "pm10":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.pm10); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.pm10Name));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.pm10Des));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.pm10Causant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.pm10Conse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.pm10MesDades));
                break;
            case "pm2_5":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.pm2_5); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.pm2_5Name));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.pm2_5Des));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.pm2_5Causant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.pm2_5Conse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.pm2_5MesDades));
                break;
            case "no2":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.no2); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.no2Name));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.no2Des));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.no2Causant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.no2Conse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.no2MesDades));
                break;
            case "n2o":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.n2o); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.n2oName));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.n2oDes));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.n2oCausant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.n2oConse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.n2oMesDades));
                break;
            case "nox":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.nox); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.noxName));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.noxDes));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.noxCausant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.noxConse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.noxMesDades));
                break;
            case "co":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.co); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.coName));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.coDes));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.coCausant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.coConse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.coMesDades));
                break;
            case "o3":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.o3); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.o3Name));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.o3Des));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.o3Causant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.o3Conse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.o3MesDades));
                break;
            case "nh3":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.nh3); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.nh3Name));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.nh3Des));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.nh3Causant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.nh3Conse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.nh3MesDades));
                break;
            case "so2":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.so2); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.so2Name));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.so2Des));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.so2Causant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.so2Conse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.so2MesDades));
                break;
            case "co2":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.co2); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.co2Name));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.co2Des));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.co2Causant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.co2Conse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.co2MesDades));
                break;
            // The drawable here is benzoapire rather than the id, while the strings keep the benzo
            // prefix; Cataleg uses the same drawable for this id, so list row and detail page show
            // one image.
            case "benzo":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.benzoapire); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.benzoName));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.benzoDes));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.benzoCausant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.benzoConse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.benzoMesDades));
                break;
            case "benze":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.benze); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.benzeName));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.benzeDes));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.benzeCausant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.benzeConse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.benzeMesDades));
                break;
            case "voc":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.voc); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.vocName));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.vocDes));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.vocCausant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.vocConse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.vocMesDades));
                break;
            case "meta":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.meta); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.metaName));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.metaDes));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.metaCausant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.metaConse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.metaMesDades));
                break;
            // The drawable is metalls while the strings keep the full metallsPesants prefix,
            // matching the Folder entry for this id in Cataleg.
            case "metallsPesants":
                ((ImageView) findViewById(R.id.ivContaminant)).setImageResource(R.drawable.metalls); // definim els valors concrets pel recurs gràfic
                ((TextView) findViewById(R.id.tvName)).setText(getResources().getString(R.string.metallsPesantsName));
                ((TextView) findViewById(R.id.tvDes)).setText(getResources().getString(R.string.metallsPesantsDes));
                ((TextView) findViewById(R.id.tvCausant)).setText(getResources().getString(R.string.metallsPesantsCausant));
                ((TextView) findViewById(R.id.tvConse)).setText(getResources().getString(R.string.metallsPesantsConse));
                ((TextView) findViewById(R.id.tvMesDades)).setText(getResources().getString(R.string.metallsPesantsMesDades));
                break;
        }

        // The three listeners are attached after the switch, but they only read and write the
        // flags and view visibility, so they work the same whichever case filled the texts.
        findViewById(R.id.btnCausant).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The flag, not the view's current visibility, chooses the branch. Trace: first
                // click sees false, sets tvCausant VISIBLE and the flag true; second click sees
                // true, sets it GONE (which also frees its layout space) and the flag false.
                if (causant)
                {
                    findViewById(R.id.tvCausant).setVisibility(View.GONE);
                    causant = false;
                } else {
                    findViewById(R.id.tvCausant).setVisibility(View.VISIBLE);
                    causant = true;
                }

            }
        });
        // Same toggle for the consequences text, with its own flag, so each section opens and
        // closes independently of the others.
        findViewById(R.id.btnConse).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (conse)
                {
                    findViewById(R.id.tvConse).setVisibility(View.GONE);
                    conse = false;
                }
                else
                {
                    findViewById(R.id.tvConse).setVisibility(View.VISIBLE);
                    conse = true;
                }
            }
        });
        // Same toggle for the further-data text, driven by the mesDades flag.
        findViewById(R.id.btnMesDades).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The anonymous listener reads and writes mesDades directly because it is an
                // instance field of the activity, not a local variable that would have to be
                // effectively final.
                if (mesDades)
                {
                    findViewById(R.id.tvMesDades).setVisibility(View.GONE);
                    mesDades = false;
                }
                else
                {
                    findViewById(R.id.tvMesDades).setVisibility(View.VISIBLE);
                    mesDades = true;
                }

            }
        });

    }

}
