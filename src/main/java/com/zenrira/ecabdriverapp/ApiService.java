/*
 * Declares the driver app's HTTP endpoints as a Retrofit service interface, from which Retrofit
 * builds a runtime proxy whose methods each return an unexecuted Call that the caller runs with
 * execute or enqueue. Paths are relative to the base URL of the Retrofit instance that creates the
 * proxy. Most endpoints take the session token as a raw Authorization header value, sent verbatim,
 * so the caller must supply the complete header string. The ride and company-ride calls share a
 * rideId path segment, and the nested RideApiService is a separate interface needing its own
 * proxy.
 */
package com.zenrira.ecabdriverapp;

import com.zenrira.ecabdriverapp.Model.CompanyRidesListResponse;
import com.zenrira.ecabdriverapp.Model.DriverStatsResponse;
import com.zenrira.ecabdriverapp.Model.GenericResponse;
import com.zenrira.ecabdriverapp.Model.PromotionResponse;
import com.zenrira.ecabdriverapp.Model.RecipientResponse;
import com.zenrira.ecabdriverapp.Model.RideDetailsResponse;
import com.zenrira.ecabdriverapp.Model.RideResponse;
import com.zenrira.ecabdriverapp.Model.TransactionResponse;
import com.zenrira.ecabdriverapp.Model.VehicleType;
import com.zenrira.ecabdriverapp.Model.WalletResponse;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
    /**
     * Login and registration send no Authorization header, since the token only exists after one
     * of these succeeds; the request objects are serialized by the converter the Retrofit instance
     * was built with.
     */
    @POST("login")
    Call<LoginResponse> loginUser(@Body LoginRequest loginRequest);

    @POST("register")
    Call<RegisterResponse> registerUser(@Body RegisterRequest registerRequest);

    @GET("driver/status")
    Call<StatusResponse> getDriverStatus(@Header("Authorization") String token);

    /**
     * The map becomes the request body through the configured converter, so its keys are the field
     * names the server sees; the raw ResponseBody must be closed by the caller.
     */
    @POST("driver/change-password")
    Call<ResponseBody> changePassword(
            @Header("Authorization") String token,
            @Body Map<String, Object> body
    );

    @GET("wallet")
    Call<WalletResponse> getWallet(@Header("Authorization") String token);

    @GET("wallet/transactions")
    Call<List<TransactionResponse>> getTransactions(@Header("Authorization") String token);

    @POST("driver/toggle-2fa")
    Call<ResponseBody> toggleTwoFactor(@Header("Authorization") String token);

    @POST("driver/agreement/accept")
    Call<ResponseBody> acceptAgreement(@Header("Authorization") String token);

    @GET("driver/agreement/status")
    Call<ResponseBody> checkAgreementStatus(@Header("Authorization") String token);

    /**
     * Sent as an application/x-www-form-urlencoded form, so the password travels as a form field
     * rather than in a JSON body.
     */
    @FormUrlEncoded
    @POST("driver/delete-account")
    Call<ResponseBody> deleteAccount(@Header("Authorization") String token, @Field("password") String password);

    @POST("driver/request-data-download")
    Call<ResponseBody> requestDataDownload(@Header("Authorization") String token);

    @GET("driver/rides/history")
    Call<List<RideResponse>> getRideHistory(@Header("Authorization") String token);

    /**
     * Retrofit leaves a null query value out of the URL, so getPromotions(null) requests plain
     * "promotions" with no type filter.
     */
    @GET("promotions")
    Call<List<PromotionResponse>> getPromotions(@Query("type") String type);

    @GET("promotions/{id}")
    Call<PromotionResponse> getPromotion(@Path("id") int id);

    /**
     * The amount part is named here, while the evidence part carries its own name and filename
     * inside the MultipartBody.Part built by the caller.
     */
    @Multipart
    @POST("wallet/topup")
    Call<GenericResponse> requestTopup(
            @Header("Authorization") String token,
            @Part("amount") RequestBody amount,
            @Part MultipartBody.Part evidence
    );

    /**
     * The phone number is inserted as a URL path segment and path-encoded by Retrofit, so it is
     * looked up from the URL rather than sent in a body.
     */
    @GET("wallet/validate-recipient/{phone}")
    Call<RecipientResponse> validateReceiver(
            @Header("Authorization") String token,
            @Path("phone") String phone
    );

    /**
     * Double fields are written with String.valueOf, so an amount of 50 is sent as "50.0" and
     * 10000000 as "1.0E7".
     */
    @FormUrlEncoded
    @POST("wallet/transfer")
    Call<GenericResponse> requestTransfer(
            @Header("Authorization") String token,
            @Field("receiver_phone") String receiverPhone,
            @Field("amount") double amount,
            @Field("password") String password
    );

    /**
     * Retrofit skips null form fields, so a null bank name or account number is left out of the
     * request entirely.
     */
    @FormUrlEncoded
    @POST("wallet/withdraw")
    Call<GenericResponse> requestWithdrawal(
            @Header("Authorization") String token,
            @Field("amount") double amount,
            @Field("password") String password,
            @Field("method") String method,
            @Field("bank_name") String bankName,
            @Field("account_number") String accountNumber
    );

    // Straight Hail
    @POST("straight-hail")
    Call<ResponseBody> startStraightHail(
            @Header("Authorization") String token,
            @Body Map<String, Object> body
    );

    /**
     * Takes no token, so the vehicle type list can be fetched before the driver is authenticated.
     */
    @GET("vehicle-types")
    Call<List<VehicleType>> getVehicleTypes();

    /**
     * Sends two file parts and nine text parts in one multipart request; both the vehicle_type
     * text and the vehicle_type_id value are sent, each as its own part.
     */
    @Multipart
    @POST("driver/submit-details")
    Call<SubmitDriverResponse> submitDriverDetails(
            @Header("Authorization") String token,
            @Part MultipartBody.Part document,
            @Part MultipartBody.Part photo,
            @Part("license_number") RequestBody license,
            @Part("vehicle_type") RequestBody vehicleType,
            @Part("make") RequestBody make,
            @Part("model") RequestBody model,
            @Part("plate_number") RequestBody plate,
            @Part("color") RequestBody color,
            @Part("capacity") RequestBody capacity,
            @Part("year") RequestBody year,
            @Part("vehicle_type_id") RequestBody vehicleTypeId
    );

    /**
     * Nested interfaces are implicitly public and static, so Retrofit must create this one
     * separately; an ApiService proxy does not expose these methods. Neither call sends an
     * Authorization header, and both discard the response body as Void.
     */
    interface RideApiService {

        /**
         * Posts to the same reject path as rejectRide further down, but without a token.
         */
        @POST("ride/{id}/reject")
        Call<Void> cancelRide(@Path("id") String rideId);

        @POST("ride/{id}/started")
        Call<Void> markAsArrived(@Path("id") String rideId);
    }

    @GET("driver/stats")
    Call<DriverStatsResponse> getDriverStats(@Header("Authorization") String token);

    /**
     * The Accept header asks the server for JSON so that an error reply can still be read instead
     * of an HTML page.
     */
    @GET("ride/active")
    @Headers({"Accept: application/json"})
    Call<RideDetailsResponse> getActiveRide(@Header("Authorization") String token);

    @GET("ride/{id}")
    Call<RideDetailsResponse> getRideDetails(@Path("id") String rideId, @Header("Authorization") String token);

    /**
     * The body map is sent as a flat string-to-string object, so any non-string value must be
     * converted by the caller first.
     */
    @POST("fcm/register")
    Call<ResponseBody> registerFcmToken(@Header("Authorization") String token, @Body Map<String, String> body);

    @POST("ride/pool/{poolingId}/driver-response")
    Call<GenericResponse> respondToPool(@Header("Authorization") String token, @Path("poolingId") int poolingId, @Body Map<String, String> body);

    // --- Company Rides ---

    @GET("driver/company-rides")
    Call<CompanyRidesListResponse> getCompanyRides(@Header("Authorization") String token);

    @GET("driver/company-rides/available")
    Call<CompanyRidesListResponse> getAvailableCompanyRides(@Header("Authorization") String token);

    @GET("driver/company-ride/active")
    Call<CompanyRidesListResponse> getActiveCompanyRide(@Header("Authorization") String token);

    /**
     * These company-ride calls return the raw body, leaving the caller to parse the JSON and close
     * the ResponseBody.
     */
    @POST("driver/company-ride/{id}/accept")
    Call<ResponseBody> acceptCompanyRide(@Path("id") String rideId, @Header("Authorization") String token);

    @POST("driver/company-ride/{id}/start")
    Call<ResponseBody> startCompanyRide(@Path("id") String rideId, @Header("Authorization") String token);

    /**
     * Fills two path segments, the ride id and the numeric member id, for example ride "12" and
     * member 5 give driver/company-ride/12/member/5/aboard.
     */
    @POST("driver/company-ride/{id}/member/{memberId}/aboard")
    Call<ResponseBody> markMemberAboard(@Path("id") String rideId, @Path("memberId") int memberId, @Header("Authorization") String token);

    @POST("driver/company-ride/{id}/complete")
    Call<ResponseBody> completeCompanyRide(@Path("id") String rideId, @Header("Authorization") String token);

    @POST("driver/company-ride/{id}/cancel")
    Call<ResponseBody> cancelCompanyRide(@Path("id") String rideId, @Header("Authorization") String token);

    @GET("driver/company-ride/{id}")
    Call<ResponseBody> getCompanyRide(@Path("id") String rideId, @Header("Authorization") String token);

    // --- Ride Group Assignments ---
    @GET("driver/ride-groups/available")
    Call<ResponseBody> getAvailableRideGroups(@Header("Authorization") String token);

    @GET("driver/ride-group-assignments")
    Call<ResponseBody> getMyRideGroupAssignments(@Header("Authorization") String token);

    @POST("driver/ride-group-assignment/{assignmentId}/accept")
    Call<ResponseBody> acceptRideGroupAssignment(@Path("assignmentId") int assignmentId, @Header("Authorization") String token);

    @POST("driver/ride-group-assignment/{assignmentId}/withdraw")
    Call<ResponseBody> withdrawRideGroupAssignment(@Path("assignmentId") int assignmentId, @Header("Authorization") String token);

    @GET("driver/profile")
    Call<ResponseBody> getDriverProfile(@Header("Authorization") String token);

    @GET("driver/approval_status")
    Call<ResponseBody> getDriverApprovalStatus(@Header("Authorization") String token);

    @GET("driver/documents")
    Call<ResponseBody> getDriverDocuments(@Header("Authorization") String token);

    /**
     * Hits the same path as getRideHistory, but returns the unparsed body instead of a typed list.
     */
    @GET("driver/rides/history")
    Call<ResponseBody> getTrips(@Header("Authorization") String token);

    @POST("driver/profile")
    Call<ResponseBody> updateDriverProfile(@Header("Authorization") String token, @Body Map<String, Object> profileData);

    @Multipart
    @POST("driver/documents")
    Call<ResponseBody> uploadDocument(
            @Header("Authorization") String token,
            @Part MultipartBody.Part document,
            @Part("document_type") RequestBody documentType
    );

    /**
     * The fixed Content-Type header marks the map body as JSON; the map values may mix numbers and
     * strings because the converter serializes each Object.
     */
    @Headers("Content-Type: application/json")
    @POST("driver/location")
    Call<ResponseBody> updateDriverLocation(
            @Header("Authorization") String token,
            @Body Map<String, Object> locationData
    );

    /**
     * Uses POST on the path that getDriverStatus reads with GET, so the same URL serves both
     * reading and changing the status.
     */
    @Headers("Content-Type: application/json")
    @POST("driver/status")
    Call<ResponseBody> updateDriverStatus(
            @Header("Authorization") String token,
            @Body Map<String, String> statusData
    );

    @POST("ride/{id}/accept")
    Call<ResponseBody> acceptRide(@Path("id") String rideId, @Header("Authorization") String token);

    @POST("ride/{id}/reject")
    Call<ResponseBody> rejectRide(@Path("id") String rideId, @Header("Authorization") String token);

    @POST("ride/{id}/cancel")
    Call<ResponseBody> cancelRide(@Path("id") String rideId, @Header("Authorization") String token);

    @POST("ride/{id}/start")
    Call<ResponseBody> startRide(@Path("id") String rideId, @Header("Authorization") String token);

    /**
     * Posts to the same ride status path as updateRideStatus; the difference is only the Accept
     * header and whatever status value the caller puts in the body map.
     */
    @Headers("Accept: application/json")
    @POST("ride/{id}/status")
    Call<ResponseBody> markDriverArrived(
            @Path("id") String rideId,
            @Header("Authorization") String token,
            @Body Map<String, String> body
    );

    /**
     * Argument order does not matter to Retrofit, so the body can sit before the header here while
     * other methods list the header first.
     */
    @POST("ride/{id}/complete")
    Call<ResponseBody> endRide(@Path("id") String rideId, @Body Map<String, Object> fareData, @Header("Authorization") String token);

    @POST("ride/{id}/rate")
    Call<ResponseBody> ratePassenger(@Path("id") String rideId, @Header("Authorization") String token, @Body Map<String, Object> body);

    /**
     * Sends no body; the ride id in the path and the token are the whole request.
     */
    @POST("ride/{id}/sos")
    Call<ResponseBody> triggerSos(@Path("id") String rideId, @Header("Authorization") String token);

    @POST("ride/{rideId}/status")
    Call<ResponseBody> updateRideStatus(
            @Path("rideId") String rideId,
            @Header("Authorization") String token,
            @Body Map<String, String> data
    );
}
