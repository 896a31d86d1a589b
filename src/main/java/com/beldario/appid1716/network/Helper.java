/*
 * Reads the body of a Retrofit response into a String with StringConverter. It returns null for a
 * null response, for a response with no body, or when conversion throws ConversionException, and
 * it logs each intermediate object along the way.
 */
package com.beldario.appid1716.network;

import android.util.Log;

import java.io.IOException;

import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;

public class Helper {

  final static String LOG_TAG = "Network Helper";

  public String getMyBodyString(Response response) throws IOException {

    if (response == null) {
      return null;
    }

    Log.d(LOG_TAG, "response = " + response);

    try {
      StringConverter stringConverter = new StringConverter();
      Log.d(LOG_TAG, "stringConverter = " + stringConverter);

      TypedInput typedInput = response.getBody();
      Log.d(LOG_TAG, "typedInput = " + typedInput);


      // A response can carry no body, so the converter only runs when one exists; otherwise
      // control falls through to the null return below.
      if (typedInput != null) {
        String body = stringConverter.fromBody(typedInput);
        Log.d(LOG_TAG, "body = " + body);
        return body;
      }

    } catch (ConversionException e) {
      Log.d(LOG_TAG, "ConversionException");
    }

    return null;

  }
}
