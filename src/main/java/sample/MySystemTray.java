/*
 * Keeps the program alive in the system tray: the single instance, built by the first getInstance
 * call, turns off JavaFX's implicit exit and, where a tray is supported, adds a blank 16x16 icon
 * whose menu shows the given stage again or ends the JVM.
 */
package sample;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * 系统托盘:关闭窗口后程序留在托盘，菜单可重新显示窗口或退出
 */
public class MySystemTray {

    /**
     * Created by the first getInstance call; later calls return it and ignore their stage
     * argument.
     */
    private static MySystemTray instance ;

    private MySystemTray(Stage stage) {
        // The window may be hidden without ending the program; Main decides when to exit.
        Platform.setImplicitExit(false);
        if (!SystemTray.isSupported()) {
            return;
        }
        PopupMenu menu = new PopupMenu();
        MenuItem show = new MenuItem("显示");
        // Menu actions run on the AWT event thread, so showing the stage is passed to the JavaFX
        // thread.
        show.addActionListener(e -> Platform.runLater(stage::show));
        MenuItem exit = new MenuItem("退出");
        exit.addActionListener(e -> System.exit(0));
        menu.add(show);
        menu.add(exit);
        // 空白图标
        TrayIcon icon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "壁纸切换", menu);
        try {
            SystemTray.getSystemTray().add(icon);
        } catch (AWTException e) {
            e.printStackTrace();
        }
    }

    public static synchronized MySystemTray getInstance(Stage stage) {
        if (instance == null) {
            instance = new MySystemTray(stage);
        }
        return instance;
    }
}
