package com.google.firebase.Firestore.Util;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public interface ApiService {
    /** The system property bitaim.rest.url points it elsewhere, such as at this machine. */
    String BASE_URL = System.getProperty("bitaim.rest.url", "https://backend.example/rest-api/");

    /**
     * Interface fields are implicitly static final, so this one Retrofit is built once, on first
     * use of the interface.
     */
    Retrofit retrofit = createRetrofit();

    static Retrofit createRetrofit() {
        Retrofit.Builder builder = new Retrofit.Builder();
        // The trailing slash keeps relative paths such as "tournament/join" under rest-api/.
        builder.baseUrl(BASE_URL);
        builder.addConverterFactory(GsonConverterFactory.create());
        return builder.build();
    }

}
