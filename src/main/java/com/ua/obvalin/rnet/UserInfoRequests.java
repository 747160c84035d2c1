/*
 * Prepares the user-info call: buildUserInfoRequest puts the auth token into the protobuf request,
 * and getUserInfoService returns a Retrofit service on the shared API client that posts that
 * request to the user-info endpoint.
 */
package com.ua.obvalin.rnet;

import com.ua.obvalin.tv_client.proto.UserInfoProto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class UserInfoRequests {

    public interface UserInfoService {
        @POST("UserInfoServerService/GetUserInfo")
        Call<UserInfoProto.GetUserInfoResponse> getUserInfo(@Body UserInfoProto.GetUserInfoRequest request);
    }

    public static UserInfoService getUserInfoService() {
        return AppUtils.getApiClient().create(UserInfoService.class);
    }

    public static UserInfoProto.GetUserInfoRequest buildUserInfoRequest(String token) {
        return UserInfoProto.GetUserInfoRequest.newBuilder()
                .setAuth(token)
                .build();
    }
}
