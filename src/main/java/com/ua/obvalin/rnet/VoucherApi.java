/*
 * Pairs two Retrofit services on the shared API client with builders for their protobuf requests,
 * each of which carries the auth token. A caller builds a request, gets the matching service and
 * posts the request to it. The inner adapter then shows the vouchers from a response, with two
 * text lines per row.
 */
package com.ua.obvalin.rnet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ua.obvalin.tv_client.proto.VoucherProto;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Vouchers: activating one by its code, and the list of those the account activated.
 */
public class VoucherApi {

    public interface UseVoucherService {
        @POST("VoucherServerService/UseVoucher")
        Call<VoucherProto.UseVoucherResponse> useVoucher(@Body VoucherProto.UseVoucherRequest request);
    }

    public interface MyVouchersService {
        @POST("VoucherServerService/GetMyVouchers")
        Call<VoucherProto.GetMyVouchersResponse> getMyVouchers(@Body VoucherProto.GetMyVouchersRequest request);
    }

    public static UseVoucherService getUseVoucherService() {
        return AppUtils.getApiClient().create(UseVoucherService.class);
    }

    public static MyVouchersService getMyVouchersService() {
        return AppUtils.getApiClient().create(MyVouchersService.class);
    }

    /**
     * The token and code are sent exactly as passed, without trimming or any checks.
     */
    public static VoucherProto.UseVoucherRequest buildUseVoucherRequest(String token, String code) {
        return VoucherProto.UseVoucherRequest.newBuilder()
                .setAuth(token)
                .setCode(code)
                .build();
    }

    public static VoucherProto.GetMyVouchersRequest buildMyVouchersRequest(String token) {
        return VoucherProto.GetMyVouchersRequest.newBuilder()
                .setAuth(token)
                .build();
    }

    /**
     * One row per activated voucher: its code and what it gave.
     */
    public class VoucherAdapter extends ArrayAdapter<VoucherProto.Voucher> {

        /**
         * As a non-static inner class, this adapter can only be created through a VoucherApi
         * instance; the layout given here is the same one inflated in getView.
         */
        public VoucherAdapter(Context context, List<VoucherProto.Voucher> vouchers) {
            super(context, android.R.layout.simple_list_item_2, vouchers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is offered; otherwise the two-line platform layout
            // is inflated without being attached to the parent.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            VoucherProto.Voucher voucher = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(voucher.getCode());
            ((TextView) view.findViewById(android.R.id.text2)).setText(voucher.getDescription());
            return view;
        }
    }
}
