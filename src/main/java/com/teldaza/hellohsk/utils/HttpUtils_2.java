package com.teldaza.hellohsk.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Response;

public class HttpUtils_2 {
	/** The server's JSON keys are capitalised: "Success" fills the field success. */
	public static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(
			FieldNamingPolicy.UPPER_CAMEL_CASE).create();

	/** Executes the call and parses its JSON reply; null on any failure. */
	public static <T> T getResult(Class<T> clazz, Call call) {
		try {
			Response response = call.execute();
			if (response.isSuccessful()) {
				return GSON.fromJson(response.body().string(), clazz);
			} else {
				response.body().close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
