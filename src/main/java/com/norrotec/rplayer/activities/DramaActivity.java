/*
 * Loads drama topics from a remote endpoint and shows them in a three-column grid, and tapping a
 * topic opens its shows screen. onCreate starts a background thread that POSTs a fixed body, reads
 * the whole response, decrypts it with a stored key and parses its JSON "data" array into topic
 * objects. Parsing also runs on that thread, and only installing the adapter is posted back to the
 * UI thread. Any network, decryption or parse exception is logged and leaves the grid without an
 * adapter.
 */
package com.norrotec.rplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.drama.DramaStreamExtractor;
import com.norrotec.rplayer.drama.DramaAdapter;
import com.norrotec.rplayer.drama.DramaTopic;
import com.norrotec.rplayer.drama.ShowsActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;


import org.json.JSONArray;
import org.json.JSONObject;

public class DramaActivity extends AppCompatActivity {
    private static String TAG = "DramaActivity";
    /**
     * The base URL can be overridden with the rplayer.drama_api_url system property, and the
     * search path is appended to it.
     */
    private static String SERVER_URL = System.getProperty("rplayer.drama_api_url", "http://api.example/") + "search/v3/getShowsTopics";
    /**
     * This body is sent unchanged as the POST payload, encoded as bytes in the platform default
     * charset.
     */
    private static String ENCRYPTED_POST = "0ItyTBtb58kb1zOEruWTFsjIsKhw7EC2wQkF2I2hwxDZpmoKAvPtFqnjh1VfxQoaNjnmiIYgPs3TUS/fIIg1bMktxsLT95CwaAdzfzWDm3wp1YHtpEdAq/mpwZNWUdiOnqPkJx7hHgle2cNHhKCkZMU2LbzAQFre+nMiAgnihJ/BBwHMgZoWdcKNFrgyIYcAi1zxXQDhQJU6LJzT0kCif6UopMC+abnzP9em2x2hY3o+XBU7hox3MDa3hJu7zNZq5mKLD8cAurCveFgxdg9Mf+8euuPZBA6lL8WZZ72QB59ZXJztDZofeqU9SeAIBXm/mV+JwN/YheCz6mDrQbG5my1RpLV6RaG4jK8AN7SyVs0gS/219XLRn5whu7bZVs/ZJhKFNN/LMMkKx/z7G+QfSA0b3LqRB+GJW+ofHoHOORaI906/yHqbe12c4LOpPKSc1q5uqLSiBrAx3ZLoUQTKQEGLxnfe9wjirvadelWPbD9Bnh9UKmjnKQPggu5GkOejPpIkmTRa2IXO63kptcSNiY/LKdcZahc+YbphNql5N9tv/hlP4HwPqpJ+EaxeKwai7CfQto/qGagV1mxe9X5om2m3ujkdJ1QsJ+H8q3t9YLFVSw7XbDoNjAXDIi0UtswiDyLrBdQwNjt6JGk8cLY9qxqHsRlZnQaG/aHCgNiqnCmUrVXQrgp0M6rJmcrdbCLm:ZmVkY2JhOTg3NjU0MzIxMA==";
    private static String AES_KEY = "AES_KEY_PLACEHOLDER";

    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drama);
        recyclerView = findViewById(R.id.dramaRecyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        loadDramaTopics();
    }
    /**
     * This runs on a worker thread, because blocking network I/O on the Android main thread raises
     * NetworkOnMainThreadException.
     */
    private void fetchTopics() {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(SERVER_URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "text/plain");
            // setDoOutput must be true before getOutputStream is called, or the request body
            // cannot be written.
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();
            os.write(ENCRYPTED_POST.getBytes());
            os.flush();
            os.close();

            StringBuilder response = new StringBuilder();
            // Lines are joined without separators, so line breaks in the response are dropped
            // before decryption.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }

            String decryptedResponse = decrypt(response.toString());
            // A null result from decryption skips display without logging anything.
            if (decryptedResponse != null) {
                parseAndDisplayTopics(decryptedResponse);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch drama topics", e);
        } finally {
            // Disconnecting in the finally block releases the connection on success and after any
            // exception.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private String decrypt(String encryptedData) {
        return DramaStreamExtractor.decryptWithKey(AES_KEY, encryptedData);
    }

    private void parseAndDisplayTopics(String jsonResponse) {
        try {
            JSONObject rootObject = new JSONObject(jsonResponse);
            JSONArray dataArray = rootObject.getJSONArray("data");
            List<DramaTopic> topics = new ArrayList<>();
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject topicObj = dataArray.getJSONObject(i);
                // Missing fields default to empty strings, so an incomplete entry still yields a
                // topic, while a missing "data" array throws and is logged below.
                String id = topicObj.optString("id", "");
                String name = topicObj.optString("name", "");
                String image = topicObj.optString("image", "");
                topics.add(new DramaTopic(id, name, image));
            }
            // RecyclerView may only be changed on the main thread, so the adapter is installed
            // there, and topics is effectively final so the lambda can capture it.
            runOnUiThread(() -> showTopicAdapter(topics));
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse drama topics", e);
        }
    }

    private void showTopicAdapter(List<DramaTopic> topics) {
        // Each tap on a grid item passes its topic to openTopicShows.
        DramaAdapter adapter = new DramaAdapter(topics, topic -> openTopicShows(topic));
        recyclerView.setAdapter(adapter);
    }


    private void openTopicShows(DramaTopic topic) {
        Intent intent = new Intent(DramaActivity.this, ShowsActivity.class);
        // ShowsActivity receives only the topic id, under the "TOPIC_ID" extra key.
        intent.putExtra("TOPIC_ID", topic.getId());
        startActivity(intent);
    }

    private void loadDramaTopics() {
        // fetchTopics runs off the main thread, and its results reach the UI only through
        // runOnUiThread in parseAndDisplayTopics.
        new Thread(this::fetchTopics).start();
    }

}
