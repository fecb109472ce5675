/*
 * Shows a dialog for reporting either a live stream or a single chat message, then sends the
 * chosen report type and an optional reason. newInstance stores a Parcelable Report in the
 * fragment arguments, and onViewCreated reads it back and wires up the reason field and the
 * buttons. loadReportTypes requests the available report types and, once they arrive, calls itself
 * again to fill in the chat target and add one clickable row per type. Tapping a row sets
 * selectedReportType, which together with the reason text drives isReportValid. updateSubmitButton
 * uses that check to enable the report button, and submitReport checks it again before sending.
 */
package com.naver.plug.cafe.ui.streaming;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.api.streaming.ChattingMessage;
import com.naver.plug.cafe.api.streaming.StreamingApi;
import com.naver.plug.cafe.api.streaming.StreamingReportTypesResponse;
import com.naver.plug.cafe.ui.parent.dialog.BaseDialogFragment;
import com.naver.plug.cafe.util.SafeClickListener;
import com.naver.plug.cafe.util.Logger;
import com.naver.plug.cafe.util.TextWatcherAdapter;
import com.naver.plug.cafe.util.KeyboardUtil;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.RequestListener;
import com.naver.plug.core.model.BaseModel;

import java.util.List;

public class StreamingReportFragment extends BaseDialogFragment {
    /**
     * Describes what is being reported and travels through the fragment arguments; chattingMessage
     * is null for a STREAMING report and set for a CHATTING one, and requestType also picks the
     * title and the list of report types.
     */
    public static class Report extends BaseModel implements Parcelable {
        public enum RequestType {
            STREAMING, CHATTING
        }
        public final RequestType requestType;
        public final String streamingId;
        public final ChattingMessage chattingMessage;

        private Report(RequestType requestType, String streamingId, ChattingMessage chattingMessage) {
            this.requestType = requestType;
            this.streamingId = streamingId;
            this.chattingMessage = chattingMessage;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them (type, stream id, message),
         * so changing one order without the other corrupts the restored Report.
         */
        Report(Parcel source) {
            requestType = (RequestType) source.readSerializable();
            streamingId = source.readString();
            chattingMessage = source.readParcelable(ChattingMessage.class.getClassLoader());
        }

        public static Report newStreamingReport(String streamingId) {
            return new Report(RequestType.STREAMING, streamingId, null);
        }

        public static Report newChattingReport(String streamingId, ChattingMessage message) {
            return new Report(RequestType.CHATTING, streamingId, message);
        }

        /**
         * Both enum values return inside the switch; the trailing empty string only keeps the
         * method complete for the compiler.
         */
        String getTitle() {
            switch (requestType) {
                case STREAMING:
                    return GlinkSdk.getString(R.string.live_broadcast_report_message);
                case CHATTING:
                    return GlinkSdk.getString(R.string.live_chat_report_message);
            }
            return "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(requestType);
            dest.writeString(streamingId);
            dest.writeParcelable(chattingMessage, flags);
        }

        /**
         * Required by Parcelable so that Bundle.getParcelable can rebuild a Report through the
         * Parcel constructor.
         */
        public static final Creator<Report> CREATOR = new Creator<Report>() {
            @Override
            public Report createFromParcel(Parcel source) {
                return new Report(source);
            }

            @Override
            public Report[] newArray(int size) {
                return new Report[size];
            }
        };
    }

    private Report report;
    /**
     * Assigned only for CHATTING reports and stays null for STREAMING ones; loadReportTypes
     * touches these views only in its CHATTING branch.
     */
    private TextView targetUserView;
    private TextView targetMessageView;
    private EditText reasonEditText;
    private View reportButton;
    /**
     * Null until the first request succeeds, and loadReportTypes uses it to choose between
     * fetching and rendering.
     */
    private StreamingReportTypesResponse reportTypesResponse;
    /**
     * Null until the user taps a type row, and isReportValid rejects a null selection.
     */
    private StreamingReportTypesResponse.ReportType selectedReportType;


    /**
     * The argument key must match the key read in onViewCreated.
     */
    public static StreamingReportFragment newInstance(Report report) {
        StreamingReportFragment fragment = new StreamingReportFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.naver.glink.ARG_STREAMING_REPORT", report);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        adjustDialogLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_streaming_report, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Logger.getInstance().trace(getClass().getSimpleName() + ": Hi");
        super.onViewCreated(view, savedInstanceState);

        // Requires the arguments set by newInstance, because getArguments() returns null for a
        // fragment built any other way.
        report = getArguments().getParcelable("com.naver.glink.ARG_STREAMING_REPORT");
        ((TextView) view.findViewById(R.id.title)).setText(report.getTitle());
        // The chat detail area is shown at once, but its text is filled later because the masked
        // user id comes from the report-types response.
        if (report.requestType == Report.RequestType.CHATTING) {
            view.findViewById(R.id.chatting_message_detail_layout).setVisibility(View.VISIBLE);
            targetUserView = (TextView) view.findViewById(R.id.target_user);
            targetMessageView = (TextView) view.findViewById(R.id.target_message);
        }

        reasonEditText = (EditText) view.findViewById(R.id.report_reason);
        // Limits the reason to 20 characters.
        reasonEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
        // Re-checks validity on every edit, so typing the first character of a required reason
        // enables the button and deleting the last one disables it.
        reasonEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitButton();
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                dismiss();
            }
        });

        reportButton = view.findViewById(R.id.report);
        reportButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                submitReport();
            }
        });

        loadReportTypes(view);
        // No type is selected yet at this point, so this first call leaves the report button
        // disabled.
        updateSubmitButton();
    }

    // Fetches the report types once, then fills in the views.
    private void loadReportTypes(final View view) {
        // On the first call this sends the request and the callback calls back in; on that second
        // call reportTypesResponse is set, so the else branch renders.
        if (reportTypesResponse == null) {
            StreamingApi.requestReportTypes(report).execute(getActivity(), new RequestListener() {
                // This is not a RequestListener override; onSuccess casts the generic response and
                // forwards it here.
                public void onReportTypes(@NonNull StreamingReportTypesResponse response) {
                    reportTypesResponse = response;
                    loadReportTypes(view);
                }

                @Override
                public void onSuccess(@NonNull Response response) {
                    onReportTypes((StreamingReportTypesResponse) response);
                }
            });
        } else {
            if (report.requestType == Report.RequestType.CHATTING) {
                // For example, nickname "nick" and masked id "ab**" give "nick(ab**)".
                String name = report.chattingMessage.nickName + "(" + reportTypesResponse.maskedUserId + ")";
                targetUserView.setText(getResources().getString(R.string.live_report_chatting_writer, name));
                targetMessageView.setText(getResources().getString(R.string.live_report_chatting_message, report.chattingMessage.contents));
            }
            addReportTypeViews(view);
        }
    }

    private void addReportTypeViews(View view) {
        final ViewGroup reportTypesGroup = (ViewGroup) view.findViewById(R.id.report_types);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Stream reports offer reportTypes, and chat reports offer messageReportTypes.
        List<StreamingReportTypesResponse.ReportType> reportTypes = report.requestType == Report.RequestType.STREAMING
                ? reportTypesResponse.reportTypes
                : reportTypesResponse.messageReportTypes;
        for (final StreamingReportTypesResponse.ReportType reportType : reportTypes) {
            // Inflated without attaching, so the row can be set up before addView puts it in the
            // group.
            final TextView reportTypeView = (TextView) inflater.inflate(R.layout.item_streaming_report, reportTypesGroup, false);
            reportTypeView.setText(reportType.text);
            reportTypeView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    // Tapping a row stores its type, marks only this row as activated, and enables
                    // the reason field only when the type requires a reason.
                    selectedReportType = reportType;
                    updateActivatedType(reportTypesGroup, reportTypeView);

                    if (reportType.reason) {
                        reasonEditText.setEnabled(true);
                        KeyboardUtil.showKeyboard(getActivity(), reasonEditText);
                    } else {
                        // Disabling the field keeps any text already typed, and submitReport still
                        // sends whatever the field holds.
                        reasonEditText.setEnabled(false);
                    }

                    updateSubmitButton();
                }
            });

            reportTypesGroup.addView(reportTypeView);
        }
    }

    /**
     * Activates only the tapped child and clears every sibling, so exactly one row looks selected.
     */
    private void updateActivatedType(ViewGroup parent, View activatedView) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            view.setActivated(view == activatedView);
        }
    }

    private void updateSubmitButton() {
        reportButton.setEnabled(isReportValid());
    }

    /**
     * A report is valid when a type is selected and, if that type requires a reason, the field is
     * non-empty; for example, a type with reason true and empty text returns false.
     */
    private boolean isReportValid() {
        if (selectedReportType == null) {
            return false;
        }

        if (selectedReportType.reason && TextUtils.isEmpty(reasonEditText.getText())) {
            return false;
        }

        return true;
    }

    private void submitReport() {
        // Validity is checked again at click time rather than relying only on the button's enabled
        // state.
        if (isReportValid()) {
            String reportTypeCode = selectedReportType.code;
            String reason = reasonEditText.getText().toString();
            StreamingApi.requestReport(report, reportTypeCode, reason).execute(getActivity(), new RequestListener() {
                // On success this shows a toast and closes the dialog; on failure onFailure shows
                // the error message and the dialog stays open so the user can retry.
                public void onReportSubmitted(@NonNull Responses.ReportResponse reportResponse) {
                    Toast.makeText(getActivity(), R.string.report_completed, Toast.LENGTH_LONG).show();
                    dismiss();
                }

                @Override
                public void onFailure(@NonNull PlugError plugError) {
                    Toast.makeText(getActivity(), plugError.errorMessage, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(@NonNull Response response) {
                    onReportSubmitted((Responses.ReportResponse) response);
                }
            });
        }
    }
}
