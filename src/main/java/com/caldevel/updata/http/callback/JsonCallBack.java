/*
 * Base for callbacks that receive JSON results; the subclass's type argument decides which class
 * the JSON text is parsed into, with before, after, error and fail as empty hooks.
 */
package com.caldevel.updata.http.callback;

import com.caldevel.updata.utils.GsonUtils;

import java.lang.reflect.ParameterizedType;

public abstract class JsonCallBack<Result> {

    public abstract void success(Result result);

    public void before(){

    }

    public void after(){

    }

    /**
     * Reads Result from the runtime class's direct superclass, so new
     * JsonCallBack<UserData>(){...} parses into UserData; a direct superclass without type
     * arguments gives null.
     */
    public final Result doInBackground(String json){

        if (getClass().getGenericSuperclass() instanceof ParameterizedType){
           return GsonUtils.getGson().fromJson(json, ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
       }
       return null;
    }

    public void error(){

    }

    public void fail(){

    }
}
