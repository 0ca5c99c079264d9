/*
 * Robolectric tests that use the app through its activities. They launch the editor from the
 * manifest's launcher intent and check the line-number gutter. They compile faulty and valid
 * source with the compile button. They step a compiled program in View, whose intent comes from
 * the editor, and read the register, flag and listing labels. Port traffic is checked as text
 * captured from System.err and Logger.out, both swapped and then restored in finally blocks.
 */
package lt.symelin.a8086simulator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import appcore.AppRegistry;
import com.google.android.gms.ads.AdView;
import crashreport.CrashReporter;
import emulator.ports.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** Starts the editor as Android does: the manifest's launcher activity. */
    static MainActivity launch() {
        // Resolving this intent proves MainActivity is the manifest's launcher; setup() then
        // drives the activity through create, start and resume.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo.name;
        assertEquals(MainActivity.class.getName(), name);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void editorOpensAndNumbersEveryLine() {
        MainActivity main = launch();
        // The ad view must already have a request loaded once setup returns.
        assertNotNull(((AdView) main.findViewById(R.id.adView)).loadedRequest);
        CodeEditText editor = main.findViewById(R.id.sourceCode);
        editor.setText("nop\nnop\nnop\nnop\nnop\nnop\nnop\nnop\nnop\nnop\nnop\nhlt");
        editor.measure(800, 2000);
        editor.layout(0, 0, 800, 2000);
        List<String> drawn = new ArrayList<>();
        // The Canvas subclass records every drawText(String, ...) call, so the equality below also
        // proves the draw makes no such call other than the twelve line numbers.
        editor.draw(new Canvas(Bitmap.createBitmap(800, 2000, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"), drawn);
        // The gutter is as wide as the widest number, here "12", truncated to int, plus
        // paddingExtra.
        assertEquals((int) editor.linePaint.measureText("12") + editor.paddingExtra, editor.getPaddingLeft());
    }

    @Test
    public void compileListsEveryFault() {
        MainActivity main = launch();
        ((TextView) main.findViewById(R.id.sourceCode)).setText("mov ax, 1\nfoo bx\nmov al, 300\njmp nowhere");
        main.findViewById(R.id.compileButton).performClick();
        String[] lines = text(main, R.id.messageTextView).split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("line 2:") && lines[1].startsWith("line 3:") && lines[2].startsWith("line 4:"));
        // A failed compile must not open View.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void compiledProgramStepsInView() {
        MainActivity main = launch();
        // Instruction sizes are 3, 3, 1, 1, 2 and 1 bytes, so the rows start at 0, 3, 6, 7, 8 and
        // A, and HLT leaves IP at B.
        String source = "start: mov ax, 1\nmov dx, 3F8h\nout dx, al\nin al, dx\nadd al, 1\nhlt";
        ((TextView) main.findViewById(R.id.sourceCode)).setText(source);
        main.findViewById(R.id.compileButton).performClick();
        CrashReporter reporter = (CrashReporter) AppRegistry.getInstance().components.get(CrashReporter.class);
        // Compiling stores the source text as the crash reporter's user identifier.
        assertEquals(source, reporter.core.controller.userMetadata.identifier);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(View.class.getName(), intent.getComponent().getClassName());

        View view = Robolectric.buildActivity(View.class, intent).setup().get();
        // The View starts right after reset, so CS:IP is F000:0000 and the arrow is on row 0.
        assertEquals("CS:IP=F000:0000", text(view, R.id.labelCSIP));
        assertArrow(view, 0);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The port warnings go through Logger.out as well as System.err, so both are redirected to
        // catch them.
        PrintStream oldErr = System.err, oldLog = Logger.out;
        System.setErr(new PrintStream(err, true));
        Logger.out = System.err;
        try {
            for (int i = 0; i < 4; i++) {
                view.findViewById(R.id.stepBUtton).performClick();
            }
        } finally {
            System.setErr(oldErr);
            Logger.out = oldLog;
        }
        // OUT DX, AL sends AL 01 to port 3F8, and IN AL, DX reads from it with no device attached.
        assertTrue(err.toString().contains("IOPorts: unhandled OUTB 01 -> 3f8"));
        assertTrue(err.toString().contains("IOPorts: unhandled INB 3f8"));
        // IN sets AL to FF while AH stays 0 from MOV AX, 1.
        assertEquals("AX=00FF", text(view, R.id.labelAX));
        assertEquals("DX=03F8", text(view, R.id.labelDX));
        assertEquals("CS:IP=F000:0008", text(view, R.id.labelCSIP));
        assertArrow(view, 4);

        view.findViewById(R.id.stepBUtton).performClick(); // add al, 1
        // FF + 1 wraps to 0, carrying out of bits 3 and 7, so ZF, AF, PF and CF are shown in this
        // order with a trailing space.
        assertEquals("ZF AF PF CF ", text(view, R.id.flagsLabel));
        view.findViewById(R.id.stepBUtton).performClick(); // hlt
        // This click hits the halted state; the step throws and View must survive it with IP
        // unchanged.
        view.findViewById(R.id.stepBUtton).performClick(); // after hlt nothing changes
        assertEquals("CS:IP=F000:000B", text(view, R.id.labelCSIP));
        // IP B is no row's start address, so no arrow is shown.
        assertArrow(view, -1);

        // Restart resets registers and IP but keeps the program, so the next step runs MOV AX, 1
        // again.
        view.findViewById(R.id.restartButton).performClick();
        assertEquals("CS:IP=F000:0000", text(view, R.id.labelCSIP));
        assertEquals("AX=0000", text(view, R.id.labelAX));
        view.findViewById(R.id.stepBUtton).performClick();
        assertEquals("AX=0001", text(view, R.id.labelAX));
    }

    @Test
    public void viewWithoutProgramKeepsRunning() {
        // A View opened with no extras must survive both buttons.
        View empty = Robolectric.buildActivity(View.class, new Intent()).setup().get();
        empty.findViewById(R.id.stepBUtton).performClick();
        empty.findViewById(R.id.restartButton).performClick();
        // An empty listing and an unreadable binary path leave the emulator null, and a step click
        // must still not throw.
        Intent missing = new Intent().putExtra("listing", "").putExtra("binary_output_file", "/nonexistent/output.txt");
        View view = Robolectric.buildActivity(View.class, missing).setup().get();
        assertNull(view.emulator);
        view.findViewById(R.id.stepBUtton).performClick();
    }

    /** Only the listing row at IP shows its arrow. */
    static void assertArrow(View view, int row) {
        TableLayout table = view.findViewById(R.id.instructions);
        assertEquals(6, table.getChildCount());
        for (int i = 0; i < 6; i++) {
            int visibility = ((TableRow) table.getChildAt(i)).getChildAt(0).getVisibility();
            assertEquals(i == row ? android.view.View.VISIBLE : android.view.View.INVISIBLE, visibility);
        }
    }
}
