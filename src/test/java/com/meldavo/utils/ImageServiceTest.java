/*
 * Checks that ImageService, started directly through Robolectric, calls back both of two requests
 * made for one local image file, in the order the requests were added.
 */
package com.meldavo.utils;

import static org.junit.Assert.assertEquals;

import com.meldavo.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageServiceTest {

    @Test
    public void twoScreensAskingForOneImageAreBothToldOfIt() throws Exception {
        ImageService service = Robolectric.setupService(ImageService.class);
        String image = new File("src/main/res/drawable/main_menu_logo.png").getAbsolutePath();
        List<String> told = new ArrayList<>();
        service.addImageRequest(image, (url, bitmap) -> told.add("first"));
        service.addImageRequest(image, (url, bitmap) -> told.add("second"));

        // TestApp.waitFor idles the main looper between checks, for up to 20 s, so callbacks
        // posted there get delivered.
        TestApp.waitFor(() -> told.size() == 2);
        assertEquals(List.of("first", "second"), told);
    }
}
