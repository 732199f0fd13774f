/*
 * Wraps errors from each network SDK in one checked exception that carries a numeric code, a
 * description and the underlying cause. The static from* factories translate Twitter, Facebook and
 * VK errors, plus a JSON error response, into this form. Code -1 marks errors that have no
 * platform code.
 */
package com.my.mcsocial;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.vk.sdk.api.VKError;

import org.json.JSONObject;

import twitter4j.TwitterException;

public class MCSocialException extends Exception
{
    private final int mCode;
    private final String mDescription;
    private final Exception mReason;

    MCSocialException()
    {
        this(-1, "", null);
    }

    MCSocialException(Exception reason)
    {
        this(-1, reason.getMessage(), reason);
    }

    MCSocialException(int code, String description)
    {
        this(code, description, null);
    }

    MCSocialException(String description, Exception reason)
    {
        this(-1, description, reason);
    }

    MCSocialException(int code, String description, Exception reason)
    {
        mCode = code;
        mDescription = description;
        mReason = reason;
    }

    /**
     * Returns the stored description, because no message is ever passed to the Exception
     * superclass.
     */
    @Override
    public String getMessage()
    {
        return getDescription();
    }

    public Exception getReason()
    {
        return mReason;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public int getCode()
    {
        return mCode;
    }

    /**
     * Prefers the Twitter API error message and falls back to the exception's own message when
     * that is null.
     */
    static MCSocialException fromTwitter(TwitterException te)
    {
        String errorMessage = te.getErrorMessage() != null ? te.getErrorMessage() : te.getMessage();
        return new MCSocialException(te.getErrorCode(), errorMessage, te);
    }

    static MCSocialException fromFacebook(FacebookRequestError error)
    {
        return new MCSocialException(error.getErrorCode(), error.getErrorMessage(), error.getException());
    }

    static MCSocialException fromFacebook(FacebookException error)
    {
        return new MCSocialException(error);
    }

    /**
     * API-level errors take their code and message from the nested apiError and wrap its reason
     * text in a new Exception. Other errors keep the outer code and message, with the HTTP error
     * as the cause.
     */
    static MCSocialException fromVKontakte(VKError error)
    {
        if(error.errorCode == VKError.VK_API_ERROR && error.apiError != null)
            return new MCSocialException(error.apiError.errorCode, error.apiError.errorMessage, new Exception(error.apiError.errorReason));
        return new MCSocialException(error.errorCode, error.errorMessage, error.httpError);
    }

    /**
     * A response without an error object yields code -1 and a fixed message. Inside an error
     * object, a missing error_code becomes 0 and a missing error_msg becomes an empty string,
     * through optInt and optString.
     */
    static MCSocialException fromMailRu(JSONObject response)
    {
        JSONObject error = response.optJSONObject("error");
        if(error == null)
            return new MCSocialException(-1, "Неизвестная ошибка или неожиданный ответ от сервера");
        int code = error.optInt("error_code");
        String message = error.optString("error_msg");
        return new MCSocialException(code, message);
    }
}
