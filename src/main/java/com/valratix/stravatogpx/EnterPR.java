/*
 * Asks for a time with a seconds picker that opens at 0:30:00, writes the chosen parts into three
 * fields and then runs Download as if the button had been pressed. Download turns the fields into
 * a zero-padded link, shows it, and opens it in BrowserActivity as a fit download with no login.
 * Reset clears the fields and the shown link.
 */
package com.valratix.stravatogpx;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ikovac.timepickerwithseconds.MyTimePickerDialog;
import com.ikovac.timepickerwithseconds.TimePicker;

import java.util.Locale;

public class EnterPR extends AppCompatActivity implements View.OnClickListener {

    Button buttonDownload;
    Button buttonReset;
    EditText editHores;
    EditText editMinuts;
    EditText editSegons;
    TextView result;
    String hores;
    String minuts;
    String segons;
    String urlfit;
    Intent myIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pr);
        editHores = findViewById(R.id.editHores);
        editMinuts = findViewById(R.id.editMinuts);
        editSegons = findViewById(R.id.editSegons);

        result = findViewById(R.id.tvResult);
        buttonDownload = findViewById(R.id.bDownload);
        buttonReset = findViewById(R.id.bReset);

        findViewById(R.id.bDownload).setOnClickListener(this);
        findViewById(R.id.bReset).setOnClickListener(this);

        // The picker opens at 0 hours, 30 minutes and 0 seconds in 24-hour mode, as soon as the
        // activity is created.
        MyTimePickerDialog timePicker = new MyTimePickerDialog(EnterPR.this, new MyTimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds) {

                 // Values are padded to two digits, e.g. 7 becomes "07", and shown in the fields;
                 // Download then builds the link from them and opens it.
                 hores = String.format(Locale.US, "%02d",hourOfDay);
                 minuts = String.format(Locale.US, "%02d",minute);
                 segons = String.format(Locale.US, "%02d",seconds);
                 editHores.setText(hores);
                 editMinuts.setText(minuts);
                 editSegons.setText(segons);
                 // Calls the click handler directly with the Download button, so the link is built
                 // from the fields just set.
                 onClick(buttonDownload);

            }
        }, 0, 30,0, true);
        timePicker.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId() /*to get clicked view id**/) {
            case R.id.bDownload:
                // The link is built from the three fields, which the picker fills; an empty field
                // counts as 0.
                hores = String.format(Locale.US, "%02d", Integer.parseInt("0" + editHores.getText()));
                minuts = String.format(Locale.US, "%02d", Integer.parseInt("0" + editMinuts.getText()));
                segons = String.format(Locale.US, "%02d", Integer.parseInt("0" + editSegons.getText()));
                // For example, fields "1", "" and "5" become "01", "00" and "05" in the link, and
                // the link is shown in the result view before it is opened.
                urlfit="https://fitservice.example/reptessoler/bsegment.php?h=" +hores+ "&m=" +minuts + "&s=" + segons ;
                result.setText(urlfit);
                // BrowserActivity receives the same "url", "login" and "type" extras that
                // DownloadFit reads, with login "no" so the link loads directly.
                myIntent = new Intent(this, BrowserActivity.class);
                myIntent.putExtra("url", urlfit);
                myIntent.putExtra("login", "no");
                myIntent.putExtra("type", "fit");
                startActivity(myIntent);
                break;
            case R.id.bReset:
                // Only the visible fields are cleared; Download builds the link from them again.
                editHores.setText("");
                editMinuts.setText("");
                editSegons.setText("");
                result.setText("");
                editHores.requestFocus();
                break;
        }

    }
}
