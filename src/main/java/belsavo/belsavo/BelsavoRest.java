package belsavo.belsavo;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class BelsavoRest {

    /**
     * Created by the first method call and reused by every later call, so the Context passed after
     * that point goes unused.
     */
    public static RequestQueue queue = null;

    public BelsavoRest() { }

    /**
     * Receives the getstate response body as raw, unparsed text, and is invoked on a worker thread
     * rather than the main thread.
     */
    public interface StateCallback {
        void pushState(String json);
    }

    public static void play(final Context context, String host) {
        if(queue == null )
            queue = Volley.newRequestQueue(context);

        Log.d("PINTEA", "VolmioRest.play() http://" + host + "/api/v1/commands/?cmd=play");

        StringRequest request = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/commands/?cmd=play", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("PINTEA", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("PINTEA", "Error: " + error.toString());
            }
        });
        // The policy is a 10 s initial timeout, one retry and a backoff multiplier of 1.0. Volley
        // adds timeout × multiplier before the retry, so the retry waits 20 s and an unreachable
        // host fails after about 30 s in all; every method here uses the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        // Returns at once, and the listeners above run later on Volley's delivery thread, which is
        // the main thread.
        queue.add(request);
    }

    /**
     * Same request shape as play, with cmd=pause; unlike play, errors are not logged.
     */
    public static void pause(final Context context, String host) {
        if(queue == null )
            queue = Volley.newRequestQueue(context);

        StringRequest request = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/commands/?cmd=pause", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("PINTEA", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        queue.add(request);
    }

    /**
     * Same shape as pause, with cmd=stop.
     */
    public static void stop(final Context context, String host) {
        if(queue == null )
            queue = Volley.newRequestQueue(context);

        StringRequest request = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/commands/?cmd=stop", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("PINTEA", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        queue.add(request);
    }

    /**
     * Same shape as pause, with cmd=prev.
     */
    public static void prev(final Context context, String host) {
        if(queue == null )
            queue = Volley.newRequestQueue(context);

        StringRequest request = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/commands/?cmd=prev", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("PINTEA", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        queue.add(request);
    }

    /**
     * Same shape as pause, with cmd=next.
     */
    public static void next(final Context context, String host) {
        if(queue == null )
            queue = Volley.newRequestQueue(context);

        StringRequest request = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/commands/?cmd=next", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("PINTEA", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        queue.add(request);
    }

    /**
     * Sends cmd=volume with volume=plus; only the direction is sent, no amount.
     */
    public static void volumeUp(final Context context, String host) {
        if(queue == null )
            queue = Volley.newRequestQueue(context);

        StringRequest request = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/commands/?cmd=volume&volume=plus", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("PINTEA", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        queue.add(request);
    }

    /**
     * Mirror of volumeUp, with volume=minus.
     */
    public static void volumeDown(final Context context, String host) {
        if(queue == null )
            queue = Volley.newRequestQueue(context);

        StringRequest request = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/commands/?cmd=volume&volume=minus", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("PINTEA", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        queue.add(request);
    }

    /**
     * Fetches /api/v1/getstate and passes the body to callback; on error the callback is never
     * called, so callers must not wait on it.
     */
    public static void getState(final Context context, String host, final StateCallback callback) {
        if(queue == null )
            queue = Volley.newRequestQueue(context);

        StringRequest request = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/getstate", new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // onResponse runs on the main thread, and handing off to a new thread lets
                // pushState block, for example on BelsavoState's album-art download, which Android
                // forbids on the main thread. pushState must post back to the main thread itself
                // before touching views.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        callback.pushState(response);
                    }
                }).start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        queue.add(request);
    }

}
