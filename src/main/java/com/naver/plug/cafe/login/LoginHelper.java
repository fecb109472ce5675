/*
 * Holds the signed-in user's id, nickname and session token in a single process-wide instance.
 * login posts the configured user id to the sign-in endpoint, stores the returned fields and
 * passes the counts to Logger. logout clears the same fields at once. Both then go through
 * notifyChanged, which reloads the cafe info and only after that request ends posts both login
 * events and calls the caller's listener. Builder wraps login in a confirm dialog, so a confirmed
 * dialog follows the same path.
 */
package com.naver.plug.cafe.login;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.requests.ApiRequests;
import com.naver.plug.cafe.ui.AlertDialogFragmentView;
import com.naver.plug.cafe.util.Logger;
import com.naver.plug.cafe.util.bus.BusProvider;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.Request;
import com.naver.plug.core.api.request.RequestListener;

/**
 * The signed-in user. Signing in goes through the server's sign-in endpoint as the settings' user;
 * the session token it returns goes with every request.
 */
public class LoginHelper {
    /**
     * Created eagerly; every caller shares this instance and its fields.
     */
    private static final LoginHelper INSTANCE = new LoginHelper();

    private String userId;
    private String nickname;
    private String token;

    public static LoginHelper getInstance() {
        return INSTANCE;
    }

    /**
     * A non-null token is the only test of being signed in; userId and nickname are not checked.
     */
    public boolean isLogin(Context context) {
        return token != null;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Session token of the signed-in user, or null.
     */
    public String getToken() {
        return token;
    }

    public void login(final Context context, final Glink.OnLoggedInListener listener) {
        // The progress indicator and the network check are set on the request itself.
        new Request<>("POST", "/auth/signin", SignInResponse.class)
                .param("userId", GlinkSdk.getSettings().getUserId())
                .showProgress(true)
                .checkNetworkConnected(true)
                .execute(context, new RequestListener<SignInResponse>() {
                    @Override
                    public void onSuccess(@NonNull SignInResponse response) {
                        // The fields are stored before notifyChanged, so listeners reading
                        // getToken or getUserId already see the new session.
                        userId = response.userId;
                        nickname = response.nickname;
                        token = response.token;
                        // The user's post, like and comment counts go to Logger with the id; they
                        // are not kept here.
                        Logger.getInstance().setUser(response.userId, response.postCount, response.likeCount,
                                response.commentCount);
                        // The listener is not called here; notifyChanged calls it with true after
                        // the cafe info reload.
                        notifyChanged(context, true, listener);
                    }

                    @Override
                    public void onFailure(@NonNull PlugError error) {
                        // Nothing stored changes on failure, so any earlier session stays. The
                        // listener gets false directly, with no cafe info reload and no login
                        // events.
                        Toast.makeText(context, error.errorMessage, Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onLoggedIn(false);
                        }
                    }
                });
    }

    /**
     * Signs out at once; the server is told in the background.
     */
    public void logout(Context context) {
        // Without a token no sign-out request is sent and no events are posted, so a second call
        // returns here.
        if (token == null) {
            return;
        }
        // The answer is ignored: the local state below is cleared right after sending, whatever
        // the server replies.
        new Request<>("POST", "/auth/signout", Response.class).execute(context, new RequestListener<Response>() {
            @Override
            public void onSuccess(@NonNull Response response) {
            }
        });
        userId = null;
        nickname = null;
        token = null;
        Logger.getInstance().clearUser();
        // Sign-out passes no listener; only the bus events report false.
        notifyChanged(context, false, null);
    }

    /**
     * The cafe info holds the user's rights, so it is loaded again (refreshing the cached one)
     * before the change is announced.
     */
    private static void notifyChanged(Context context, final boolean loggedIn, final Glink.OnLoggedInListener listener) {
        // The announcements are in onFinally, which takes both a response and an error, not in the
        // empty onSuccess.
        ApiRequests.loadCafeInfo(context, new RequestListener<Response>() {
            @Override
            public void onSuccess(@NonNull Response response) {
            }

            @Override
            public void onFinally(Response data, PlugError error) {
                // Two events carry the same flag: this package's LoginEvent and the SDK-level
                // GlinkSdk.LoginStateEvent.
                BusProvider.post(new LoginEvent(loggedIn));
                BusProvider.post(new GlinkSdk.LoginStateEvent(loggedIn));
                if (listener != null) {
                    listener.onLoggedIn(loggedIn);
                }
            }
        });
    }

    /**
     * A dialog asking to sign in; confirming signs in and then calls the listener.
     */
    public Builder builder(Context context, Glink.OnLoggedInListener listener) {
        return new Builder(context, listener);
    }

    /**
     * An inner, non-static class, so show can call the enclosing helper's login.
     */
    public class Builder {
        private final Context context;
        private final Glink.OnLoggedInListener listener;
        private String message;
        private String positiveName;

        Builder(Context context, Glink.OnLoggedInListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * positiveName labels the confirm button; null gives the sign-in label.
         */
        public Builder setMessage(String message, String positiveName) {
            this.message = message;
            this.positiveName = positiveName;
            return this;
        }

        public void show() {
            AlertDialogFragmentView.newTwoButtonBuilder(context, message)
                    .setPositiveName(positiveName != null ? positiveName : GlinkSdk.getString(R.string.login))
                    .setListener(new AlertDialogFragmentView.AlertDialogListener() {
                        @Override
                        public void onPositive(DialogInterface dialog, int which) {
                            login(context, listener);
                        }
                    })
                    .show();
        }
    }

    /**
     * Body of the sign-in answer, read field by field in onSuccess.
     */
    public static class SignInResponse extends Response {
        public String userId;
        public String nickname;
        public String token;
        public int postCount;
        public int likeCount;
        public int commentCount;
    }

    /**
     * Posted on the bus after each sign-in or sign-out, once the cafe info reload has ended.
     */
    public static class LoginEvent {
        public final boolean loggedIn;

        public LoginEvent(boolean loggedIn) {
            this.loggedIn = loggedIn;
        }
    }
}
