/*
 * Compiles the source typed into the editor when the Compile button is pressed. The source goes to
 * a cache temp file, and native stringFromJNI receives the source, binary and listing paths. A
 * result of "error" puts the listing file's text in the message view. Any other result reads the
 * listing and opens View with the listing text and the binary file's path. The click also stores
 * the source as the crash reporter's user identifier, and onCreate starts the ad SDK and loads a
 * banner.
 */
package lt.symelin.a8086simulator;

import adrequest.AdLoadRequest;

import adsetup.AdSdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import appcore.AppRegistry;

import com.google.android.gms.ads.AdView;

import compat.BaseActivity;

import crashreport.CrashReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

import runtime.ReportController;

public class MainActivity extends BaseActivity {
    public AdView adView;

    // Used to load the 'native-lib' library on application startup.
    static {
        // The static block runs when the class is first loaded, so the native method is bound
        // before any click can call stringFromJNI.
        System.loadLibrary("native-lib");
    }
    /**
     * Holds the latest native compile result; only the exact string "error" selects the failure
     * branch.
     */
    public String compileResult = new String();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((Button) findViewById(R.id.compileButton)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(android.view.View view) {
                TextView msgTxt = findViewById(R.id.messageTextView);
                msgTxt.setText("");
                EditText sourceCode = findViewById(R.id.sourceCode);
                AppRegistry app = AppRegistry.getInstance();
                app.checkActive();
                CrashReporter reporter = (CrashReporter) app.components.get(CrashReporter.class);
                // If the reporter component is absent, requireNonNull throws with this message and
                // the rest of the click never runs.
                Objects.requireNonNull(reporter, "FirebaseCrashlytics component is not present.");
                String source = sourceCode.getText().toString();
                ReportController controller = reporter.core.controller;
                Objects.requireNonNull(controller);
                // An IllegalArgumentException from setIdentifier is rethrown only when the app is
                // debuggable; otherwise it is logged and compilation still proceeds.
                try {
                    controller.userMetadata.setIdentifier(source);
                } catch (IllegalArgumentException e) {
                    Context context = controller.context;
                    // rethrow only in debuggable builds
                    if (context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        throw e;
                    }
                    Log.e("FirebaseCrashlytics", "Attempting to set custom attribute with null key, ignoring.", null);
                }
                // If any temp file cannot be created, the click stops before anything is written
                // or compiled.
                FileOutputStream outputStream = null;
                File input = null;
                File output = null;
                File listing = null;
                try {
                    // The names are only prefixes: createTempFile adds a random part and, with a
                    // null suffix, ".tmp", so each compile gets new files; the source and listing
                    // files are deleted once read, the binary stays for View.
                    input = File.createTempFile("hello.txt", null, getCacheDir());
                    output = File.createTempFile("output.txt", null, getCacheDir());
                    listing = File.createTempFile("listing.txt", null, getCacheDir());
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    outputStream = new FileOutputStream(input);
                } catch (FileNotFoundException ex1) {
                    ex1.printStackTrace();
                }
                try {
                    // getBytes() uses the platform default charset, so the native compiler reads
                    // the source in that encoding.
                    outputStream.write(sourceCode.getText().toString().getBytes());
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
                finally {
                    try {
                        outputStream.close();
                    } catch (IOException ex3) {
                        ex3.printStackTrace();
                    }

                }

                // The fourth argument, errorFile, is always passed as null here, so errors are
                // read back from the listing file.
                compileResult = stringFromJNI(input.getAbsolutePath(), output.getAbsolutePath(), listing.getAbsolutePath(), null);
                // The source temp file is deleted right after compiling, whichever branch follows.
                input.delete();
                if(compileResult != null && compileResult.equals("error")) {
                    InputStream in = null;
                    try {
                        in = new FileInputStream(new File(listing.getAbsolutePath()));
                    } catch (FileNotFoundException ex4) {
                        ex4.printStackTrace();
                    }
                    try {
                        // On failure, the listing text becomes the message. The binary is deleted
                        // and no View is opened, so the user stays on the editor.
                        msgTxt.setText(readStream(in));
                    } catch (Exception ex5) {
                        ex5.printStackTrace();
                    }
                    output.delete();
                } else {

                    String listingTxt = null;
                    InputStream inl = null;
                    try {
                        inl = new FileInputStream(new File(listing.getAbsolutePath()));
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    try {
                        // The listing text is read into a String before the listing file is
                        // deleted, because View receives the text itself rather than the path.
                        listingTxt = readStream(inl);
                    } catch (Exception ex5) {
                        ex5.printStackTrace();
                    }
                    try {
                        inl.close();
                    } catch (IOException ex3) {
                        ex3.printStackTrace();
                    }

                    int bytesRead;
                    String raw_binary;
                    FileInputStream bytes  = null;
                    try {
                        bytes = new FileInputStream(new File(output.getAbsolutePath()) );
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    try {
                        raw_binary = MainActivity.readStream(bytes);
                        for (bytesRead = 0; bytesRead < raw_binary.getBytes().length; ++bytesRead) {}
                    } catch (Exception ex5) {
                        ex5.printStackTrace();
                    }
                    try {
                        bytes.close();
                    } catch (IOException ex3) {
                        ex3.printStackTrace();
                    }
                    // View loads a program only when both extras are non-null. A null listingTxt
                    // from a failed read therefore opens View with nothing loaded.
                    final Intent intent = new Intent(MainActivity.this, View.class);
                    intent.putExtra("listing", listingTxt);
                    intent.putExtra("binary_output_file", output.getAbsolutePath());
                    MainActivity.this.startActivity(intent);
                }
                // The listing temp file is deleted in both branches, after whichever branch has
                // read it.
                listing.delete();
            }
        });
        // Ad initialization is given a listener whose onComplete does nothing, and the banner
        // request is built with default builder settings.
        AdSdk.initialize(this, new MainAdListener());
        adView = findViewById(R.id.adView);
        AdLoadRequest.Builder builder = new AdLoadRequest.Builder();
        AdLoadRequest adRequest = new AdLoadRequest(builder);
              adView.loadAd(adRequest);
    }

    /**
     * Reads the stream line by line and appends "\n" after each line. Line endings are normalized
     * and a non-empty result always ends in a newline; an empty stream gives "". Closing the
     * reader also closes the stream. A null stream makes the InputStreamReader constructor throw,
     * which the callers' catch(Exception) blocks absorb.
     */
    public static String readStream(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append("\n");
        }
        reader.close();
        return out.toString();
    }

    @Override
    public final void onResume() {
        super.onResume();

    }

    /**
     * Implemented in native-lib. The three paths name the files it reads and writes, and the click
     * handler treats a returned "error" as failure.
     */
    public native String stringFromJNI(String inputFile, String outputFile, String listingFile, String errorFile);
}
