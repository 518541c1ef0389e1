/*
 * Sends the app's request classes through their real send path and checks what reaches the
 * Callback. outcome turns the asynchronous callback into a value: it stores whichever of onSuccess
 * or onError fires in an AtomicReference and polls it with waitUntil. reply builds on outcome and
 * rethrows an error, so a failed request fails the test with the exception onError received. The
 * tests depend on the server's seeded data, such as three apps of type 2 and an existing account
 * for the wrong-password case.
 */
package com.velnebex.guidemaster.io.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.GetAppInfoListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.LoginRequest;
import com.velnebex.guidemaster.io.remote.promise.request.RegisterUserInfoRequest;
import com.velnebex.guidemaster.util.Md5Util;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** The app's request classes against the API stand-in, sent as the pages send them. */
public class ApiClientTest extends AppTestCase {

    @Test
    public void registeredAccountSignsInAndItsUserComesBackTyped() throws Exception {
        // as RegisterPage sends it
        RegisterUserInfoRequest register = new RegisterUserInfoRequest();
        // Parameters are set through typedParam, and the password goes out as its MD5 hash. Login
        // below hashes the same way, so the two must match for sign-in to succeed.
        register.typedParam().setAccountName("nora@example.com");
        register.typedParam().setPwdEncrypt(Md5Util.md5("nora1234"));
        register.typedParam().setNickName("nora");
        register.typedParam().setGender(2);
        UserPojo registered = (UserPojo) reply(register);

        // as LoginPage sends it
        LoginRequest login = new LoginRequest();
        login.typedParam().setAccountName("nora@example.com");
        login.typedParam().setPassword(Md5Util.md5("nora1234"));
        UserPojo user = (UserPojo) reply(login);

        // Login must return the same uid that registration returned, which ties the new account to
        // this sign-in.
        assertEquals(registered.uid, user.uid);
        assertEquals("nora", user.nickName);
        assertEquals(2, user.gender.intValue());
        // sid is only checked for presence, since its value is whatever session the server hands
        // out.
        assertNotNull(user.sid);
    }

    @Test
    public void pagedReplyGivesThePageAskedFor() throws Exception {
        GetAppInfoListRequest first = new GetAppInfoListRequest();
        // The type filter and the paging are set separately: getRequestParam carries the type, and
        // getPage carries the page index and page size.
        first.getRequestParam().setType(2);
        first.getPage().setIndex(1);
        first.getPage().setCount(2);
        PagedResult<?> page1 = (PagedResult<?>) reply(first);

        GetAppInfoListRequest second = new GetAppInfoListRequest();
        second.getRequestParam().setType(2);
        second.getPage().setIndex(2);
        second.getPage().setCount(2);
        PagedResult<?> page2 = (PagedResult<?>) reply(second);

        // With three matching apps and a count of 2, page 1 holds 2 apps and page 2 holds the
        // remaining 1. totalPage is ceil(3 / 2) = 2, and index 2 comes back as currPage 2.
        assertEquals(2, page1.list.size());
        assertEquals(1, page2.list.size());
        assertEquals(2, page2.page.currPage.intValue());
        assertEquals(2, page2.page.totalPage.intValue());
        assertEquals(3, page2.page.totalCount.intValue());
        assertEquals("Moss Kingdom", ((AppPojo) page2.list.get(0)).appName);
    }

    @Test
    public void wrongPasswordReachesOnErrorWithTheServersCode() throws Exception {
        LoginRequest login = new LoginRequest();
        login.typedParam().setAccountName("lena@example.com");
        login.typedParam().setPassword(Md5Util.md5("not-lenas"));
        Object outcome = outcome(login);

        assertTrue(String.valueOf(outcome), outcome instanceof StatusException);
        // The server's status code travels on the StatusException given to onError, and is
        // compared here exactly as the server sent it.
        assertEquals(5001003, ((StatusException) outcome).getStatusCode());
    }

    private static BasePojo reply(ApiRequest request) throws Exception {
        Object outcome = outcome(request);
        // An error outcome is rethrown instead of returned, so callers that cast the result to a
        // pojo only ever see a real reply.
        if (outcome instanceof Exception) {
            throw (Exception) outcome;
        }
        return (BasePojo) outcome;
    }

    /** What reached the request's callback: the typed reply, or the exception given to onError. */
    @SuppressWarnings("unchecked")
    private static Object outcome(ApiRequest request) throws Exception {
        // The callback sets the value and the polling loop reads it, so the AtomicReference makes
        // the write visible to the waiting thread.
        final AtomicReference<Object> outcome = new AtomicReference<Object>();
        request.send(new Callback() {
            @Override
            public void onSuccess(BasePojo object) {
                outcome.set(object);
            }

            @Override
            public void onError(Exception e) {
                outcome.set(e);
            }
        });
        // Polls until either callback has stored something. A success delivered with a null object
        // would never count as done.
        waitUntil(() -> outcome.get() != null);
        return outcome.get();
    }
}
