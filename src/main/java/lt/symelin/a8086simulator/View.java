/*
 * Runs a compiled program step by step. loadProgram reads the binary file named in the intent,
 * zeroes memory below 0xF0000 and the int buffer, and copies the image to 0xF0000. It then builds
 * a fresh Emulator, resets it and refreshes the display. Step executes one instruction and redraws
 * the registers, flags and listing table. The table marks with an arrow the row whose address
 * equals the instruction pointer. Restart repeats loadProgram from the same file, so the binary
 * must still exist in the cache directory.
 */
package lt.symelin.a8086simulator;

import adrequest.AdLoadRequest;

import adsetup.AdSdk;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import compat.BaseActivity;

import emulator.ports.IoPortBus;
import emulator.ListingLine;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import runtime.Memory;

public class View extends BaseActivity {

    /**
     * Starting value of the step counter, which is kept in a one-element array.
     */
    public static final int STEP_START = 0;
    public Emulator emulator;
    public AdView adView;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        Bundle extras = getIntent().getExtras();
        Button stepButton = findViewById(R.id.stepBUtton);
        // An array is used because the anonymous listener can only capture effectively final
        // locals but still needs to increment the count.
        final int[] step = new int[]{STEP_START};
        stepButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(android.view.View view) {
                // Until a program has loaded, emulator is null and Step does nothing.
                if (emulator == null) {
                    return;
                }
                try {
                    // On an EmulatorException the display is not refreshed and the step is not
                    // counted, so the screen keeps the last good state.
                    emulator.step();
                    refreshRegisters();
                    showListing(extras);
                    ++step[0];
                } catch (Emulator.EmulatorException ex) {
                    ex.printStackTrace();
                }
            }
        });
        ((Button) findViewById(R.id.restartButton)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(android.view.View view) {
                if (emulator != null) {
                    // Restart replaces memory, timer, ports and emulator with new instances
                    // instead of rewinding the current ones.
                    loadProgram(extras);
                }
            }
        });

        if (extras != null) {
            // The program loads only when both extras are present; otherwise emulator stays null
            // and Step and Restart do nothing.
            if (extras.getString("listing") != null && extras.getString("binary_output_file") != null) {
                loadProgram(extras);
            }
        }

        AdSdk.initialize(this, new ViewAdListener());
        adView = findViewById(R.id.adView);
        AdLoadRequest.Builder builder = new AdLoadRequest.Builder();
        AdLoadRequest adRequest = new AdLoadRequest(builder);
        adView.loadAd(adRequest);
    }

    public final void loadProgram(final Bundle extras) {
        int i;
        File binaryFile = new File(extras.getString("binary_output_file"));
        // A missing file reports length 0. The stream then fails to open and the method returns,
        // keeping any earlier emulator.
        int binaryLen = (int)binaryFile.length();
        byte[] memByte = new byte[binaryLen];
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream(binaryFile));
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return;
        }
        try {
            // readFully either fills the whole array or throws, for example when the file shrank
            // after its length was taken. Any failure returns before the emulator is touched.
            dis.readFully(memByte);
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        } finally {
            try {
                dis.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        Memory memory = new Memory();
        ExecutionTimer timer = new ExecutionTimer();
        IoPortBus ports = new IoPortBus();
        // 983040 is 0xF0000, so this clears every byte below the load address.
        for (i = 0; i < 983040; i++) {
            memory.bytes[i] = 0;
        }

        for (i = 0; i < memory.intBuffer.length; i++) {
            memory.intBuffer[i] = 0;
        }

        // the program image is loaded at 0xF0000
        System.arraycopy(memByte, 0, memory.bytes, 983040, binaryLen);

        this.emulator = new Emulator(timer, memory, ports);
        // reset runs before the first refresh, so the registers shown are those left by reset.
        this.emulator.reset();
        this.refreshRegisters();
        this.showListing(extras);
    }

    public final void showListing(Bundle extras) {
        TableLayout table = findViewById(R.id.instructions);
        // The table is cleared first because showListing runs after each step and would otherwise
        // append duplicate rows.
        table.removeAllViews();
        String listing = extras.getString("listing");
        // Columns are hex address, hex machine code and a third hex field that is discarded, then
        // the rest of the line as the instruction. For example "000A B80100 1 MOV AX,1" gives
        // "000A", "B80100" and "MOV AX,1". With MULTILINE, ^ and $ match per line, and lines that
        // do not fit are skipped.
        String pattern = "^([0-9a-fA-F]+)\\s+([0-9a-fA-F]+)\\s+[0-9a-fA-F]+\\s+(.+)$";
        Matcher m = Pattern.compile(pattern, Pattern.MULTILINE).matcher(listing);
        ArrayList<ListingLine> linesList = new ArrayList<ListingLine>();
        while (m.find()) {
            linesList.add(new ListingLine(m.group(1), m.group(2), m.group(3)));
        }

        for (int loop = 0; loop < linesList.size(); ++loop) {
            TableRow row = new TableRow(View.this);
            row.setBackgroundColor(Color.GRAY);
            TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(params);
            ImageView image = new ImageView(View.this);
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_arrow_right_alt_24));
            // Without an emulator, the visibility is left at its default. Otherwise the hex
            // address is parsed ("000A" becomes 10) and compared with ip only, not with CS.
            if (emulator != null) {
                int counter = Integer.parseInt(linesList.get(loop).address, 16);
                if (emulator.ip == counter) {
                    // An invisible arrow keeps its width so columns stay aligned.
                    image.setVisibility(android.view.View.VISIBLE);
                } else {
                    image.setVisibility(android.view.View.INVISIBLE);
                }
            }

            row.addView(image);
            TextView label = new TextView(View.this);
            label.setText(linesList.get(loop).address);
            label.setTextColor(Color.WHITE);
            label.setPadding(5, 5, 5, 5);
            row.addView(label);
            TextView label1 = new TextView(View.this);
            label1.setText(linesList.get(loop).machineCode);
            label1.setTextColor(Color.WHITE);
            label1.setPadding(5, 5, 5, 5);
            row.addView(label1);
            TextView label2 = new TextView(View.this);
            label2.setText(linesList.get(loop).instruction);
            label2.setTextColor(Color.WHITE);
            label2.setPadding(5, 5, 5, 5);
            row.addView(label2);
            table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Requires a loaded emulator; both callers run it only after loadProgram has created one.
     */
    public final void refreshRegisters() {
        TextView labelAX = findViewById(R.id.labelAX);
        TextView labelBX = findViewById(R.id.labelBX);
        TextView labelCX = findViewById(R.id.labelCX);
        TextView labelDX = findViewById(R.id.labelDX);
        TextView labelSI = findViewById(R.id.labelSI);
        TextView labelDI = findViewById(R.id.labelDI);
        TextView labelBP = findViewById(R.id.labelBP);
        TextView labelSP = findViewById(R.id.labelSP);
        TextView labelDS = findViewById(R.id.labelDS);
        TextView labelES = findViewById(R.id.labelES);
        TextView labelSS = findViewById(R.id.labelSS);
        TextView labelCSIP = findViewById(R.id.labelCSIP);
        // Indices follow the 8086 register encoding: 0 AX, 1 CX, 2 DX, 3 BX, 4 SP, 5 BP, 6 SI, 7
        // DI. Segments are 0 ES, 1 CS, 2 SS, 3 DS.
        labelAX.setText("AX=" + formatWord(emulator.registers[0]));
        labelBX.setText("BX=" + formatWord(emulator.registers[3]));
        labelCX.setText("CX=" + formatWord(emulator.registers[1]));
        labelDX.setText("DX=" + formatWord(emulator.registers[2]));
        labelSI.setText("SI=" + formatWord(emulator.registers[6]));
        labelDI.setText("DI=" + formatWord(emulator.registers[7]));
        labelBP.setText("BP=" + formatWord(emulator.registers[5]));
        labelSP.setText("SP=" + formatWord(emulator.registers[4]));
        labelDS.setText("DS=" + formatWord(emulator.segments[3]));
        labelES.setText("ES=" + formatWord(emulator.segments[0]));
        labelSS.setText("SS=" + formatWord(emulator.segments[2]));
        TextView flagLabel = findViewById(R.id.flagsLabel);
        String flagText = "";
        // The masks are the 8086 FLAGS bits: 2048 OF, 1024 DF, 512 IF, 256 TF, 128 SF, 64 ZF, 16
        // AF, 4 PF, 1 CF. Each set flag appends its name and a space, highest bit first, so flags
        // 0x41 show "ZF CF " and no flags show an empty label.
        if ((emulator.flags & 2048) != 0) {
            flagText = flagText + "OF ";
        }

        if ((emulator.flags & 1024) != 0) {
            flagText = flagText + "DF ";
        }

        if ((emulator.flags & 512) != 0) {
            flagText = flagText + "IF ";
        }

        if ((emulator.flags & 256) != 0) {
            flagText = flagText + "TF ";
        }

        if ((emulator.flags & 128) != 0) {
            flagText = flagText + "SF ";
        }

        if ((emulator.flags & 64) != 0) {
            flagText = flagText + "ZF ";
        }

        if ((emulator.flags & 16) != 0) {
            flagText = flagText + "AF ";
        }

        if ((emulator.flags & 4) != 0) {
            flagText = flagText + "PF ";
        }

        if ((emulator.flags & 1) != 0) {
            flagText = flagText + "CF ";
        }

        flagLabel.setText(flagText);
        labelCSIP.setText("CS:IP=" + this.formatWord(this.emulator.segments[1]) + ":" + this.formatWord(this.emulator.ip));
    }

    public final String formatWord(int word) {
        // Masks to 16 bits and pads to four upper-case hex digits, so 10 gives "000A" and -1 gives
        // "FFFF".
        return String.format("%04X", word & 0xFFFF);
    }
}
