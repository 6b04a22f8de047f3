/*
 * Starts the JavaFX window from sample.fxml and index.css and loads or creates the saved settings
 * through Controller.show(). When the window is hidden, the process exits unless the minimize
 * checkbox that the controller publishes is selected.
 */
package sample;

import java.util.Objects;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception{
        Parent root = FXMLLoader.load(Objects.requireNonNull(getClass().getResource("sample.fxml")));
        root .getStylesheets().add(Objects.requireNonNull(getClass().getResource("index.css")).toExternalForm());
        primaryStage.setTitle("壁纸切换-李四自用版");
        primaryStage.setScene(new Scene(root, 600, 375));
        MySystemTray.getInstance(primaryStage);
        Controller.show();
        primaryStage.show();
        primaryStage.setResizable(false);
        primaryStage.setOnHidden(e ->{
            // 关闭事件
            if (!Controller.minMain.isSelected()) {
                System.exit(0);
            }
        });
    }


    public static void main(String[] args) {
        launch(args);
    }
}
