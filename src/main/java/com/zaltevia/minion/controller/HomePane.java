package com.zaltevia.minion.controller;

import com.zaltevia.minion.controller.cell.NewsListCell;
import com.zaltevia.minion.controller.cell.SpotlightListCell;
import com.zaltevia.minion.model.NetworkSpotlight;
import com.zaltevia.minion.model.News;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;

/**
 * Home tab loaded from HomePane.fxml. It exposes the spotlight and news lists so the caller can
 * fill them.
 */
public class HomePane extends ScrollPane {

    private static final Logger logger = Logger.getLogger(HomePane.class.getName());

    @FXML
    private ListView<NetworkSpotlight> spotlightList;
    @FXML
    private ListView<News> newsList;
    @FXML
    private ScrollPane homeScrollPane;

    public HomePane() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/HomePane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (final IOException ex) {
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    @FXML
    private void initialize() {
        // Scroll the pane in fixed steps
        homeScrollPane.addEventFilter(ScrollEvent.SCROLL, (ScrollEvent event) -> {
            // Every wheel event moves one tenth of the scroll range, whatever the size of its
            // delta. On the default 0 to 1 range, ten notches go from top to bottom. One with no
            // vertical delta, such as a horizontal scroll, is left alone.
            if (event.getDeltaY() < 0) {
                homeScrollPane.setVvalue(homeScrollPane.getVvalue() + .1);
            } else if (event.getDeltaY() > 0) {
                homeScrollPane.setVvalue(homeScrollPane.getVvalue() - .1);
            }
        });

        // The lists create one fresh cell per visible row through these factories.
        spotlightList.setCellFactory((ListView<NetworkSpotlight> list) -> new SpotlightListCell());
        newsList.setCellFactory((ListView<News> list) -> new NewsListCell());
    }

    public ListView<NetworkSpotlight> getSpotlightList() {
        return spotlightList;
    }

    public ListView<News> getNewsList() {
        return newsList;
    }

}
