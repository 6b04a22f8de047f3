/*
 * Drives the wallpaper program end to end through its JavaFX window. startProgram fills the folder
 * the HTTPS site serves and starts the toolkit once; then each test writes config.json or fills
 * the fields, fires buttons by id, and checks files, the clipboard, the tray menu or the status
 * label. Every touch of the scene goes through fx, which runs it on the JavaFX thread and waits up
 * to ten seconds. waitFor polls a condition that way for up to thirty seconds. Tests share one
 * stage and one config file, so each test sets the state it reads.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the program through its window, under Xvfb with trayer, in target/run, while
 * stubs/site.sh serves target/pics as the wallpaper site.
 */
class MainTest {

    /**
     * Each start() of the program reads this file, so what one test writes is what the next start
     * loads.
     */
    static final File CONFIG = new File("config.json");
    /**
     * assertDownloaded compares each download with the file of the same name in this folder.
     */
    static final File PICS = new File("../pics");
    /**
     * The exact text expected when config.json is missing or blank, compared character for
     * character.
     */
    static final String DEFAULTS = "{\"cache\":\"3\",\"savePath\":\"D:/back/\"}";
    /** A folder of this run's own, so that no save folder is left from an earlier run. */
    static final File RUN = new File("run" + System.currentTimeMillis());
    /**
     * The window started in startProgram; most tests drive it, while some start extra windows only
     * to reload config.json.
     */
    static Stage stage;

    @BeforeAll
    static void startProgram() throws Exception {
        // Page N of the stand-in lists pictures 2N and 2N+1, a .jpg and a .png; no two pages share one.
        for (int i = 0; i < 1200; i++) {
            // Even i gives a .jpg and odd i a .png (p0000.jpg, p0001.png, and so on), each holding
            // "picture i", so downloads can be told apart by content.
            Files.writeString(new File(PICS, String.format("p%04d.%s", i, i % 2 == 0 ? "jpg" : "png")).toPath(), "picture " + i);
        }
        // Starts the JavaFX toolkit without an Application; this may happen only once per JVM.
        Platform.startup(() -> { });
        stage = start();
    }

    @Test
    void startWritesDefaultsWhenConfigIsMissingOrBlankAndLoadsItOtherwise() throws Exception {
        // Deleting the file covers the missing case; the newline written next covers the blank
        // case.
        CONFIG.delete();
        start();
        assertEquals(DEFAULTS, Files.readString(CONFIG.toPath()));
        Files.writeString(CONFIG.toPath(), "\n");
        start();
        assertEquals(DEFAULTS, Files.readString(CONFIG.toPath()));
        Files.writeString(CONFIG.toPath(), "{\"cache\":\"7\",\"savePath\":\"saved/\"}");
        Stage loaded = start();
        // After defaultConfig fires, the fields must show the values loaded from the file, 7 and
        // saved/.
        fire(loaded, "defaultConfig");
        assertEquals("7", fx(() -> field(loaded, "cache").getText()));
        assertEquals("saved/", fx(() -> field(loaded, "savePath").getText()));
    }

    @Test
    void deleteRemovesOnlyThePicturesOfTheSaveFolder() throws Exception {
        File dir = new File(RUN, "delete");
        dir.mkdirs();
        for (String name : new String[]{"a.jpg", "b.png", "c.txt"}) {
            Files.writeString(new File(dir, name).toPath(), name);
        }
        Files.writeString(CONFIG.toPath(), "{\"cache\":\"3\",\"savePath\":\"" + dir + "/\"}");
        fire(start(), "delete");
        // Only the .jpg and .png files go; c.txt stays, so the listing is exactly that one name.
        assertArrayEquals(new String[]{"c.txt"}, dir.list());
    }

    @Test
    void copyPutsTheStatusLineOnTheClipboard() throws Exception {
        fire(stage, "copy");
        // The clipboard must hold exactly the label's current text.
        assertEquals(fx(() -> label().getText()), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    void withMinimizeCheckedHidingKeepsTheProgramAndTheTrayShowsItAgain() throws Exception {
        fire(stage, "min");
        // Every window is hidden, so that the program would end here if JavaFX still exited by itself.
        fx(() -> { new ArrayList<>(Window.getWindows()).forEach(Window::hide); return null; });
        // Leaves time for any exit to happen before the stage is checked.
        Thread.sleep(500);
        assertFalse(stage.isShowing());
        // Item 0 of the first tray icon's menu is the show entry; calling its listener directly
        // acts as a click, and the stage must then show again.
        MenuItem show = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu().getItem(0);
        show.getActionListeners()[0].actionPerformed(new ActionEvent(show, ActionEvent.ACTION_PERFORMED, ""));
        waitFor(stage::isShowing);
    }

    @Test
    void oneImageIsDownloadedIntoACreatedSaveFolderAndTheFieldsAreSaved() throws Exception {
        File save = new File(RUN, "one");
        // Empty pagesize, 60 seconds and no carousel give a single change that downloads one
        // picture and ends with the finish status.
        change(save.getPath(), "3", "", "60", false);
        // The path was typed without a trailing slash, and config.json must record it exactly as
        // typed.
        assertEquals("{\"cache\":\"3\",\"savePath\":\"" + save + "\"}", Files.readString(CONFIG.toPath()));
        String[] got = save.list();
        assertEquals(1, got.length);
        assertDownloaded(save, got[0]);
    }

    @Test
    void aPictureTheSiteCannotServeIsNeitherSetNorRecordedAndTheNextOneIs() throws Exception {
        File all = new File(RUN, "pics");
        // Moves the 1200 pictures aside, so the site lists only the two names made below.
        assertTrue(PICS.renameTo(all));
        try {
            // The stand-in lists the folder gone.jpg, but answers 404 for it as .jpg and as .png.
            new File(PICS, "gone.jpg").mkdirs();
            Files.writeString(new File(PICS, "real.jpg").toPath(), "real");
            File save = new File(RUN, "gone");
            change(save.getPath(), "3", "", "60", false);
            // A picture that fails to download must not enter the program's list of known names.
            assertFalse(Controller.knownList.contains("gone.jpg"));
            // Only real.jpg arrives, which shows the program went on to the next listed picture.
            assertArrayEquals(new String[]{"real.jpg"}, save.list());
        } finally {
            new File(PICS, "gone.jpg").delete();
            new File(PICS, "real.jpg").delete();
            // PICS must be empty before the moved pictures can be renamed back; the gone.jpg
            // folder was deleted just before, since it was empty.
            PICS.delete();
            all.renameTo(PICS);
        }
    }

    @Test
    void aFullSaveFolderLosesItsOldestFileFirst() throws Exception {
        File save = new File(RUN, "full");
        save.mkdirs();
        File old = new File(save, "old.jpg");
        Files.writeString(old.toPath(), "old");
        // Dates old.jpg 100 seconds back, so it is the oldest by modification time.
        old.setLastModified(System.currentTimeMillis() - 100_000);
        Files.writeString(new File(save, "new.jpg").toPath(), "new");
        // With cache 2 and two files already there, the download must first remove the oldest,
        // leaving new.jpg and the new picture.
        change(save + "/", "2", "", "60", false);
        assertFalse(old.exists());
        assertTrue(new File(save, "new.jpg").exists());
        assertEquals(2, save.list().length);
    }

    @Test
    void theCarouselDownloadsThePicturesOfTwoPagesAndRefusesASecondClick() throws Exception {
        File save = new File(RUN, "carousel");
        // Carousel on, cache 10, three pages, half a second per change: the cache has room for
        // more than the four pictures, so none is removed.
        fill(save.getPath(), "10", "3", "0.5", true);
        fire(stage, "clickButton");
        // Once the starting status is replaced, a second click while the run goes on must be
        // refused with the do-not-click-again message.
        waitFor(() -> !"已开始更换".equals(label().getText()));
        assertEquals("请勿重复点击！", fx(() -> { ((ButtonBase) stage.getScene().lookup("#clickButton")).fire(); return label().getText(); }));
        waitFor(() -> "全部结束！".equals(label().getText()));
        String[] got = save.list();
        // Two pages of a .jpg and a .png each: the .png pictures come through the .png retry.
        assertEquals(4, got.length);
        for (String name : got) {
            assertDownloaded(save, name);
        }
    }

    /** Fills the fields, clicks the change button and waits for the run to end. */
    static void change(String savePath, String cache, String pagesize, String seconds, boolean carousel) throws Exception {
        fill(savePath, cache, pagesize, seconds, carousel);
        fire(stage, "clickButton");
        waitFor(() -> "全部结束！".equals(label().getText()));
    }

    /**
     * Sets all five inputs in one task on the FX thread.
     */
    static void fill(String savePath, String cache, String pagesize, String seconds, boolean carousel) throws Exception {
        fx(() -> {
            field(stage, "savePath").setText(savePath);
            field(stage, "cache").setText(cache);
            field(stage, "pagesize").setText(pagesize);
            field(stage, "textField").setText(seconds);
            ((CheckBox) stage.getScene().lookup("#checkBox")).setSelected(carousel);
            return null;
        });
    }

    /** The downloaded file holds the bytes of the stand-in's picture of that name, .jpg or .png. */
    static void assertDownloaded(File save, String name) throws Exception {
        File jpg = new File(PICS, name);
        // The site lists every picture under a .jpg name, so p0001.png is saved as p0001.jpg; when
        // no such .jpg exists, the .png of the same base is the source.
        File source = jpg.exists() ? jpg : new File(PICS, name.replace(".jpg", ".png"));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(save, name).toPath()));
    }

    /**
     * Runs Main.start on a fresh Stage on the FX thread, so config.json is read again, and returns
     * the window for inspection.
     */
    static Stage start() throws Exception {
        return fx(() -> {
            Stage s = new Stage();
            new Main().start(s);
            return s;
        });
    }

    static TextField field(Stage s, String id) {
        return (TextField) s.getScene().lookup("#" + id);
    }

    static Label label() {
        return (Label) stage.getScene().lookup("#label");
    }

    static void fire(Stage s, String id) throws Exception {
        // ButtonBase lets the same call press a button or toggle a check box such as min.
        fx(() -> { ((ButtonBase) s.getScene().lookup("#" + id)).fire(); return null; });
    }

    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // Waits at most ten seconds; a failure inside call surfaces as ExecutionException, and a
        // slow FX thread as TimeoutException.
        return task.get(10, TimeUnit.SECONDS);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        // Each check runs on the FX thread; the loop polls every 20 ms and fails with "timed out"
        // after thirty seconds.
        while (!fx(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }
}
