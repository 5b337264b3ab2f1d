/*
 * Scans a QR code either from the live back camera, through CameraX with a QrAnalyzer on the main
 * executor, or from a gallery image decoded with ZXing, and both paths end in processScannedCode.
 * That method parses the text into a QrPayload and stops at expired codes, codes whose payee VPA
 * matches the user's stored VPA, codes with no VPA and lost connectivity; otherwise it runs
 * QrLookupTask to validate the payee through TspInteractionManager. A successful lookup opens a
 * wallet bottom sheet whose button syncs the wallet and then, by mode and by the QR amount against
 * the session balance, opens the send, receive-amount or load-token screen. The flags scanEnabled,
 * paused, pickingImage and processingImage are shared by the camera callback, the lifecycle
 * methods, the alerts and the sheets to decide when a scan is acted on and when the camera is
 * bound again. onCreate must create the provider future before initViews calls startCamera.
 */
package app.scanqr;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import app.network.model.PayeeInfo;
import app.network.model.PayerDetails;
import app.network.model.VerifiedParty;
import app.network.model.WalletDetails;
import app.network.model.PaymentDetails;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import app.qrcode.QrPayload;

import app.scanner.QrAnalyzer;
import app.scanner.QrScanCallback;

import org.elnenor.token.R;
import org.elnenor.token.loadtoken.LoadTokenParentFragment;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.receiveToken.ReceiveTokenAmountFragment;
import org.elnenor.token.sendtoken.SendTokenFragment;
import org.elnenor.token.sendtoken.SendTokenUserDetailsFragment;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.ScreenManager;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.SessionManager;

/**
 * Scans QR codes with the camera or from an image picked from the gallery.
 */
public class ScanQrFragment extends Fragment implements View.OnClickListener {
    /**
     * Parsed payload of the latest scan, set by processScannedCode and read later by
     * showUserWalletSheet and openTokenFlow for the QR amount, so a newer scan replaces the amount
     * used by an open sheet.
     */
    public QrPayload qrData;
    /**
     * Set in onAttach and used for every toast, alert, string and navigation call, so the methods
     * here rely on the fragment being attached.
     */
    public Context context;

    public Camera camera;
    public Preview preview;

    /**
     * Null until bindCamera first runs; onStop and onDestroy check it before unbinding.
     */
    public ProcessCameraProvider cameraProvider;
    /**
     * Created once in onCreate; every startCamera adds another listener to this same future.
     */
    public ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    /**
     * Cleared only by startCameraIfReady, which restarts the camera only while this flag and
     * paused are both set.
     */
    public boolean pickingImage = false; // set when the gallery picker is launched

    // UI
    public PreviewView previewView;
    public AppCompatButton uploadButton;

    /**
     * The most recently shown wallet or invalid-QR sheet; onResume skips the camera restart while
     * it is showing, and onStop dismisses it.
     */
    public BottomSheetDialog bottomSheet;

    /**
     * Read from the fragment argument; "SEND", compared ignoring case, selects the send flow in
     * showUserWalletSheet and openTokenFlow, and any other value selects the receive flow.
     */
    public String mode;
    /**
     * True while a gallery image is being decoded and acted on; it blocks the restart in onResume
     * and is cleared by a failed decode or by onStop.
     */
    public boolean processingImage = false;
    /**
     * Gates the camera callback: a decoded frame is acted on only while this is true, and each
     * success sets it false until an alert, a sheet or onStop sets it true again.
     */
    public boolean scanEnabled = true;
    /**
     * Set by onStop and onDestroy and cleared by startCamera, so it reads true while no camera
     * binding has been asked for since the last stop.
     */
    public boolean paused = false;
    public int stopCount = 0;

    public ScanQrFragment() {
    }

    /**
     * The value is stored under "KEY_FRAGMENT_DATA" and read back into mode by onCreate.
     */
    public static ScanQrFragment newInstance(String value) {
        ScanQrFragment fragment = new ScanQrFragment();
        Bundle args = new Bundle();
        args.putString("KEY_FRAGMENT_DATA", value);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registered while the field is initialised, before the fragment is created, as the Activity
     * Result API requires; results go to onImagePicked.
     */
    public ActivityResultLauncher<Intent> imagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            ScanQrFragment.this::onImagePicked
    );

    @Override
    public void onAttach(@NonNull Context attachedContext) {
        super.onAttach(attachedContext);
        context = attachedContext;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mode = getArguments().getString("KEY_FRAGMENT_DATA");
        }

        // onAttach runs before onCreate, so context is already set; later startCamera calls all
        // listen on this one future.
        cameraProviderFuture = ProcessCameraProvider.getInstance(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan_qr_code, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    // Initialize all the UI elements
    public final void initViews(View view) {
        previewView = view.findViewById(R.id.pv_scan_qr_code);

        uploadButton = view.findViewById(R.id.btn_upload_from_gallery);
        uploadButton.setOnClickListener(this);

        final AppCompatImageView close = view.findViewById(R.id.iv_close);
        close.setOnClickListener(this);

        // The cast needs the hosting context to be an AppCompatActivity.
        AppUtils.getInstance().hideTitleBar(context);
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.scan_qr_code_gray_color);
        AppUtils.getInstance().hideBottomMenu(context);

        // Called last because bindCamera hands previewView's surface provider to the preview.
        startCamera();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_upload_from_gallery) {
            launchGalleryPicker();
        } else if (v.getId() == R.id.iv_close) {
            AppUtils.getInstance().popFragments(context, 2);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // cameraProvider is assigned only in bindCamera, once the provider future has completed,
        // so it is still null if the camera was never bound.
        if (cameraProvider != null) cameraProvider.unbindAll();
        paused = true;
        scanEnabled = true;
        processingImage = false;
        stopCount++;

        // A new AlertDialogHelper is used to dismiss the alert, so this depends on that helper
        // tracking the shown alert beyond one instance.
        new AlertDialogHelper().dismissAlert();

        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is started only when paused is true, processingImage is false and no sheet is
        // showing; for example, after onStop has dismissed a wallet sheet, paused is true and the
        // sheet is not showing, so the camera is bound again.
        if (!paused || processingImage || bottomSheet != null) {
            if (bottomSheet == null || bottomSheet.isShowing() || !paused || processingImage) {
                return;
            }
        }
        startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        paused = true;
        if (cameraProvider != null) cameraProvider.unbindAll();
        scanEnabled = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0 with exactly one granted result starts the camera; any other outcome
        // for that code shows the denial toast.
        if (requestCode == 0) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(context, "Camera Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Choose image from gallery
    public final void launchGalleryPicker() {
        // Set before launching so startCameraIfReady can bind the camera again after the picked
        // image is handled, once onStop has marked the fragment paused.
        pickingImage = true;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        imagePickerLauncher.launch(intent);
    }

    // Decode QR image from gallery (Using Zxing Barcode library)
    public final void decodeQrFromBitmap(Bitmap bitmap) {
        processingImage = true;

        // Only images both wider than 500 and taller than 650 are scaled, and always to exactly
        // 500 by 650; a 1000 by 1300 image is halved on each axis, while 400 by 2000 is left as
        // is.
        if (bitmap != null && bitmap.getWidth() > 500 & bitmap.getHeight() > 650) {
            bitmap = scaleBitmap(bitmap, 500, 650);
        }

        try {
            // A null bitmap throws here and lands in the catch below, which shows the same
            // invalid-QR alert.
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            RGBLuminanceSource luminanceSource = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(luminanceSource));
            MultiFormatReader reader = new MultiFormatReader();
            // MultiFormatReader throws when no barcode is found in the binarised image; that also
            // ends in the catch and its alert.
            Result result = reader.decode(binaryBitmap);
            String qr = result.getText();
            processScannedCode(qr);
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            // Cleared so onResume may bind the camera again; both alert actions are empty, so
            // dismissing the alert changes no state.
            processingImage = false;
            new AlertDialogHelper().showAlertWithAction(context, context.getString(R.string.message_qr_code_failed), context.getString(R.string.message_please_try_with_valid_qr), new ScreenManager.DialogActionListener() {
                @Override
                public void onConfirm() {

                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * Scales each axis on its own, so the aspect ratio is not kept; a 2000 by 1000 source gets
     * scaleX 0.25 and scaleY 0.65 to fill 500 by 650.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float scaleX = newWidth / (float) bitmap.getWidth();
        float scaleY = newHeight / (float) bitmap.getHeight();

        Canvas canvas = new Canvas(scaledBitmap);
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY);

        canvas.drawBitmap(bitmap, scaleMatrix, new Paint());

        return scaledBitmap;
    }

    private void onImagePicked(ActivityResult result) {
        // A cancelled picker does nothing here and leaves pickingImage set.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();

            if (data != null) {
                try {
                    // An IOException while reading the image is only logged, with no alert, and
                    // processingImage is left unchanged.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                            getActivity().getContentResolver(),
                            data.getData()
                    );
                    decodeQrFromBitmap(bitmap);
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            } else {
                // A successful result with no Intent shows a generic failure alert instead of
                // decoding.
                AlertDialogHelper helper = new AlertDialogHelper();
                helper.showAlert(context, "Failed to Select Image", context.getResources().getString(R.string.message_generic_error));
            }
        }
    }

    /**
     * This runs from the future's listener, so get() returns at once with the completed provider;
     * any failure is shown as a toast instead of crashing.
     */
    private void bindCameraFromFuture() {
        try {
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            bindCamera(cameraProvider);
        } catch (ExecutionException | InterruptedException | IllegalArgumentException e) {
            // IllegalArgumentException: the phone has no back camera; the gallery still works.
            Toast.makeText(context, "Error starting camera " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------------------------------
    // bindCamera() — binds CameraX use cases with QrAnalyzer
    // ---------------------------------------------------------------
    public final void bindCamera(ProcessCameraProvider provider) {
        // Stored so onStop and onDestroy can unbind everything later.
        cameraProvider = provider;
        previewView.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);
        preview = new Preview.Builder().build();

        CameraSelector cameraSelector =
                new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Asks for about 1280 by 720 frames and keeps only the newest, so frames that arrive
        // during a slow analysis are dropped and not queued.
        ImageAnalysis imageAnalysis =
                new ImageAnalysis.Builder()
                        .setTargetResolution(new Size(1280, 720))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setImageQueueDepth(10)
                        .build();

        // The analyzer runs on the main executor, so the callback reads and writes scanEnabled on
        // the same thread as the lifecycle methods, alerts and sheets.
        imageAnalysis.setAnalyzer(
                ContextCompat.getMainExecutor(context),
                new QrAnalyzer(new QrScanCallback() {
                    @Override
                    public void onScanSuccess(String qr) {
                        // The first success while scanning is enabled vibrates for 200 ms and
                        // processes the code; scanning is then disabled either way, so later
                        // frames are ignored.
                        if (isScanEnabled(ScanQrFragment.this)) {
                            AppUtils.getInstance().vibrate(getAppContext(ScanQrFragment.this), 200L);
                            onCodeScanned(ScanQrFragment.this, qr);
                        }
                        setScanEnabled(ScanQrFragment.this, false);
                    }

                    @Override
                    public void onScanFailed() {
                        // The failure alert appears only when scanning was already disabled, and
                        // each failure then sets scanning enabled again.
                        if (!isScanEnabled(ScanQrFragment.this)) {
                            new AlertDialogHelper().showAlert(
                                    getAppContext(ScanQrFragment.this),
                                    getAppContext(ScanQrFragment.this).getString(R.string.message_qr_code_failed),
                                    getAppContext(ScanQrFragment.this).getString(R.string.message_please_try_again)
                            );
                        }
                        setScanEnabled(ScanQrFragment.this, true);
                    }
                })
        );

        // Binding to this fragment's lifecycle lets CameraX also stop the use cases with the
        // fragment; a missing back camera throws here and is handled in bindCameraFromFuture.
        camera = cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                imageAnalysis,
                preview
        );
    }

    // ---------------------------------------------------------------
    // processScannedCode()
    // 1. parseUpiUri() parses qr data to a QrPayload
    // 2. Checks expiry -> showInvalidQrSheet if expired
    // 3. Checks self-scan -> prevent collecting from your own QR
    // 4. Checks internet -> QrLookupTask if connected
    // ---------------------------------------------------------------
    public final void processScannedCode(String qr) {
        // The result may be null, which skips the expiry and self-scan checks and, when online,
        // ends in the invalid-QR alert.
        qrData = AppUtils.getInstance().parseUpiUri(qr);

        // An expired code goes straight to the invalid-QR sheet with the expiry message, with no
        // network lookup.
        if (qrData != null && qrData.isExpired()) {
            showInvalidQrSheet(qrData, true);
        } else if (qrData != null && qrData.getPayeeVpa() != null &&
                SecureStorage.getInstance(context)
                        .getEncryptedString("USER_VPA", "") != null &&
                qrData.getPayeeVpa().equalsIgnoreCase(
                        SecureStorage.getInstance(context)
                                .getEncryptedString("USER_VPA", ""))) {

            // The user's own VPA, compared ignoring case, cannot be collected from; scanning stays
            // off until the alert is confirmed.
            new AlertDialogHelper().showAlertWithAction(context, context.getResources().
                            getString(R.string.text_alert),
                    context.getResources().getString(R.string.alert_collect_request),
                    new ScreenManager.DialogActionListener() {
                        @Override
                        public void onConfirm() {
                            setScanEnabled(ScanQrFragment.this, true);
                        }

                        @Override
                        public void onCancel() {

                        }
                    }
            );
            // Only takes effect after a gallery pick that stopped the camera; after a camera scan,
            // pickingImage is false and nothing happens.
            startCameraIfReady();
        } else {
            // Disabled here as well so a gallery decode also blocks camera scans while the lookup
            // or alert is pending.
            scanEnabled = false;
            if (AppUtils.getInstance().isNetworkConnected(context)) {
                if (qrData != null && qrData.getPayeeVpa() != null) {
                    // The lookup runs only with a network connection and a payee VPA; its result
                    // decides between the wallet sheet and a failure alert.
                    new QrLookupTask(qrData.getPayeeVpa()).execute();
                } else {
                    // Confirming re-enables scanning and restarts the camera if the code came from
                    // the gallery.
                    new AlertDialogHelper().showAlertWithAction(context, context.
                                    getString(R.string.message_qr_code_failed),
                            context.getString(R.string.message_please_try_with_valid_qr),
                            new ScreenManager.DialogActionListener() {
                                @Override
                                public void onConfirm() {
                                    setScanEnabled(ScanQrFragment.this, true);
                                    startCameraIfReady();
                                }

                                @Override
                                public void onCancel() {
                                }
                            }
                    );
                }
            } else {
                // Confirming the no-internet alert re-enables scanning the same way.
                new AlertDialogHelper().showAlertWithAction(context,
                        context.getResources().getString(R.string.text_alert),
                        context.getString(R.string.message_no_internet),
                        new ScreenManager.DialogActionListener() {
                            @Override
                            public void onConfirm() {
                                setScanEnabled(ScanQrFragment.this, true);
                                startCameraIfReady();
                            }

                            @Override
                            public void onCancel() {
                            }
                        }
                );
            }
        }
    }

    // ---------------------------------------------------------------
    // showUserWalletSheet() — shows the result sheet.
    // Displays payer name, bank logo, QR amount, and CTA button.
    // ---------------------------------------------------------------
    public final void showUserWalletSheet(PaymentDetails data) {
        // Each call builds a new sheet and records it in bottomSheet so onResume and onStop can
        // see it.
        BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.ThemeOverlay_App_BottomSheetDialog);
        dialog.setContentView(R.layout.bottom_sheet_user_wallet_address_layout);

        AppCompatImageView goBack = dialog.findViewById(R.id.iv_Back);
        AppCompatTextView userName = dialog.findViewById(R.id.tv_receive_token_user_name);
        AppCompatImageView receiveUserImage = dialog.findViewById(R.id.iv_receive_token_user_image);
        AppCompatButton sendRequest = dialog.findViewById(R.id.btn_recovery_code_send_request);
        bottomSheet = dialog;

        String paidByName = "";
        if (data != null) {
            // The name is set only when non-empty; otherwise the layout's own text stays.
            if (data.getName() != null && !data.getName().isEmpty()) {
                paidByName = data.getName();
                userName.setText(paidByName);
            }
        }
        AppCompatTextView userVpa = dialog.findViewById(R.id.tv_receive_token_user_vpa);
        View amount = dialog.findViewById(R.id.view_qr_amount);
        AppCompatTextView qrAmount = dialog.findViewById(R.id.tv_qr_amount);
        // The amount row is shown only when the scanned payload carries a non-empty amount.
        if (qrData != null && qrData.getAmount() != null && !TextUtils.isEmpty(qrData.getAmount())) {
            amount.setVisibility(View.VISIBLE);
            qrAmount.setVisibility(View.VISIBLE);
            qrAmount.setText(String.format(context.getResources().
                    getString(R.string.text_amount), qrData.getAmount()));
        }
        // The payee VPA is passed to bankNameFromVpa. The wallet label appears only
        // when that returns a non-empty name.
        if (data.getVpa() != null && !data.getVpa().isEmpty()) {
            String bankName = AppUtils.getInstance().bankNameFromVpa(data.getVpa());
            if (!bankName.isEmpty()) {
                userVpa.setVisibility(View.VISIBLE);
                userVpa.setText("Wallet in " + bankName);
                userVpa.setTextColor(ContextCompat.getColor(context, R.color.primary_color));
            }
        }

        // In "SEND" mode the button gets the send label; in any other mode it keeps the layout's
        // label.
        if (mode.equalsIgnoreCase("SEND")) {
            sendRequest.setText(context.getString(R.string.title_send_e_tokens));
        }
        AppCompatImageView bankIcon = dialog.findViewById(R.id.iv_bank_icon);
        bankIcon.setImageDrawable(CLUtilities.getInstance().getBankLogo(context));

        dialog.show();

        // The listeners are attached after show, which still covers later clicks, cancels and
        // dismissals.
        goBack.setOnClickListener(v -> dialog.dismiss());
        sendRequest.setOnClickListener(v -> checkBalanceThenProceed(dialog, data, v));
        // Cancelling a dialog also dismisses it, so a back press or outside tap runs both the
        // cancel and dismiss listeners.
        dialog.setOnCancelListener(this::onWalletSheetCancelled);
        dialog.setOnDismissListener(this::onWalletSheetDismissed);
    }

    private void checkBalanceThenProceed(
            BottomSheetDialog dialog,
            PaymentDetails data,
            View v
    ) {
        // Dismissing first fires onWalletSheetDismissed, so scanning is enabled again while the
        // wallet sync runs.
        dialog.dismiss();
        AppUtils.getInstance().showLoader(
                context,
                context.getString(R.string.text_please_wait)
        );

        // syncWallet reports through the callback whether the wallet was updated, and
        // openTokenFlow then removes the loader.
        CLUtilities.getInstance().syncWallet(context, updated -> openTokenFlow(data, updated));
    }


    private void onWalletSheetCancelled(DialogInterface dialog) {
    scanEnabled = true;
    startCameraIfReady();
}

    private void onWalletSheetDismissed(DialogInterface dialog) {
        scanEnabled = true;
        startCameraIfReady();
    }


    /**
     * The invalid-QR sheet only re-enables scanning; unlike the wallet sheet it does not restart
     * the camera.
     */
    private void onInvalidSheetDismissed(DialogInterface dialog) {
    scanEnabled = true;
}

    private void onInvalidSheetBackPressed(BottomSheetDialog dialog, View v) {
        // dismiss also fires onInvalidSheetDismissed, which sets the same flag.
        dialog.dismiss();
        scanEnabled = true;
    }

    private void onInvalidSheetOk(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
        scanEnabled = true;
    }

    private void onInvalidSheetCancelled(DialogInterface dialog) {
        scanEnabled = true;
    }

    // Restarts the camera once the gallery picker has returned and the camera was stopped
    public final void startCameraIfReady() {
        if (!pickingImage) return;
        if (!paused) return;
        pickingImage = false;
        startCamera();
    }

    public final void showInvalidQrSheet(QrPayload payload, boolean isExpired) {
        // Disabled at once so frames decoded while the sheet opens are ignored.
        scanEnabled = false;

        BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.ThemeOverlay_App_BottomSheetDialog);
        dialog.setContentView(R.layout.bottom_sheet_invalid_qr_code);

        bottomSheet = dialog;

        AppCompatImageView goBack = dialog.findViewById(R.id.iv_invalid_qr_back);
        AppCompatTextView userName = dialog.findViewById(R.id.tv_invalid_qr_user_name);
        AppCompatTextView userVpa = dialog.findViewById(R.id.tv_invalid_qr_user_vpa);
        AppCompatTextView msg = dialog.findViewById(R.id.tv_invalid_qr_msg);
        AppCompatButton ok = dialog.findViewById(R.id.btn_invalid_qr_ok);

        if (payload != null) {
            if (payload.getPayeeName() != null) userName.setText(payload.getPayeeName());
            if (payload.getPayeeVpa() != null) userVpa.setText(payload.getPayeeVpa());
        }

        // A code that is not expired keeps the layout's default message.
        if (isExpired) {
            msg.setText(context.getResources().getString(R.string.error_qr_code_expired));
        }

        dialog.show();

        goBack.setOnClickListener(v -> onInvalidSheetBackPressed(dialog, v));
        ok.setOnClickListener(v -> onInvalidSheetOk(dialog, v));
        dialog.setOnCancelListener(this::onInvalidSheetCancelled);
        dialog.setOnDismissListener(this::onInvalidSheetDismissed);
    }

    /**
     * paused is cleared before the provider is ready; if the future has already completed, the
     * listener still runs later on the main executor, not inline.
     */
    public final void startCamera() {
        paused = false;
        cameraProviderFuture.addListener(
                () -> bindCameraFromFuture(), ContextCompat.getMainExecutor(context)
        );
    }

/**
 * Static helpers let the anonymous callbacks and QrLookupTask reach this fragment's state and
 * methods through an explicit instance.
 */
public static Context getAppContext(ScanQrFragment self) {
        return self.context;}
public static boolean isScanEnabled(ScanQrFragment self) {
        return self.scanEnabled;}
/**
 * Returns the value just assigned.
 */
public static boolean setScanEnabled(ScanQrFragment self, boolean v) {
        return self.scanEnabled = v;}
public static void onCodeScanned(ScanQrFragment self, String code) {
        self.processScannedCode(code); }
public static void showUserSheetFor(ScanQrFragment self, PaymentDetails data) {
        self.showUserWalletSheet(data);}
public static void retryCameraStart(ScanQrFragment self) {
        self.startCameraIfReady();}
/**
 * The loader shown before the wallet sync is removed first, so every branch below starts with no
 * loader.
 */
private void openTokenFlow(PaymentDetails data, Boolean updated) {
        AppUtils.getInstance().dismissLoader(context);

        // A failed balance update shows only an alert; no screen is opened and scanning is not
        // changed here.
        if (updated) {
                if (mode.equalsIgnoreCase("SEND")) {

                if (qrData != null &&
                qrData.getAmount() != null &&
                !qrData.getAmount().isEmpty()) {

                // An amount with a dot is parsed and passed through roundChange, one without a dot
                // is parsed as is; "100" gives 100.0.
                double amount = qrData.getAmount().contains(".")
                ? AppUtils.getInstance()
                .roundChange(Double.parseDouble(qrData.getAmount()))
                : Double.parseDouble(qrData.getAmount());

                // A missing or empty session balance stops the send flow with the
                // insufficient-balance alert.
                if (SessionManager.getInstance().getBalance() == null ||
                TextUtils.isEmpty(SessionManager.getInstance().getBalance())) {
            new AlertDialogHelper()
                    .showAlert(context,context.getResources().
                    getString(R.string.message_insufficient_balance),"");
                return;
                }

                // With amount 100 and balance "80.00", 100 > 80 opens the popup whose confirm
                // button opens the load-token screen.
                if (amount > Double.parseDouble(
                SessionManager.getInstance().getBalance()
                )) {

                AppUtils.getInstance().showPopup(
                context,
                        context.getString(R.string.message_invalid_amount),
                        context.getString(R.string.message_amount_less_than_balance),
                        context.getResources().getString(R.string.text_load),
                        context.getResources().getString(R.string.button_cancel),
                        true, new AppUtils.DialogCallback() {
                @Override
                public void onConfirm() {
                    AppUtils.getInstance().navigateToFragment(getAppContext(ScanQrFragment.this),
                            LoadTokenParentFragment.newInstance(),
                            "LOAD_TOKEN_PARENT_FRAGMENT",
                            R.id.fl_main_activity, true, true);
                }
                @Override
                public void onCancel() {

                }
            }
                );
                return;
                }

                // The 0.25 limit is inclusive: exactly 0.25 is refused, while 0.26 continues.
                if (amount <= 0.25) {
            new AlertDialogHelper().showAlert(context,getString(R.string.message_not_valid_amount),"");
                return;
                }

                // The checked amount and the lookup result go to the user-details screen; the
                // third argument is always true here.
                AppUtils.getInstance().navigateToFragment(
                context,
                        SendTokenUserDetailsFragment.newInstance(
                        amount, data, true
                ),
                        "SEND_TOKEN_USER_DETAILS_FRAGMENT",
                        R.id.fl_main_activity,
                        true, true
                );

                } else {
                // A send QR with no amount opens the send screen with only the lookup result, so
                // the user enters the amount there.
                AppUtils.getInstance().navigateToFragment(
                context,
                        SendTokenFragment.newInstance(data),
                        "SEND_TOKEN_VIEW_PAGER_PARENT_FRAGMENT",
                        R.id.fl_main_activity, true, true
                );
                }

                } else {

                // In receive mode, a QR with no amount opens the amount-entry screen and stops.
                if (qrData == null ||
                qrData.getAmount() == null ||
                TextUtils.isEmpty(qrData.getAmount())) {

                AppUtils.getInstance().navigateToFragment(
                context,
                        ReceiveTokenAmountFragment.newInstance(data),
                        "RECEIVE_TOKEN_ENTER_AMOUNT_FRAGMENT",
                        R.id.fl_main_activity,
                        true, true
                );
                return;
                }

                double amount = qrData.getAmount().contains(".")
                ? AppUtils.getInstance()
                .roundChange(Double.parseDouble(qrData.getAmount()))
                : Double.parseDouble(qrData.getAmount());

                // The receive branch repeats the send checks but shows the invalid-amount message
                // when the balance is missing.
                if (SessionManager.getInstance().getBalance() == null ||
                TextUtils.isEmpty(SessionManager.getInstance().getBalance())) {
            new AlertDialogHelper()
                    .showAlert(context,context.getString(R.string.message_invalid_amount),"");
                return;
                }

                if (amount > Double.parseDouble(
                SessionManager.getInstance().getBalance()
                )) {

                AppUtils.getInstance().showPopup(
                context,
                        context.getString(R.string.message_invalid_amount),
                        context.getString(R.string.message_amount_less_than_balance),
                        context.getResources().getString(R.string.text_load),
                        context.getResources().getString(R.string.button_cancel),
                        true, new AppUtils.DialogCallback() {
                @Override
                public void onConfirm() {
                    AppUtils.getInstance().navigateToFragment(getAppContext(ScanQrFragment.this),
                            LoadTokenParentFragment.newInstance(),
                            "LOAD_TOKEN_PARENT_FRAGMENT",
                            R.id.fl_main_activity, true, true);
                }

                @Override
                public void onCancel() {

                }
            }
                );
                return;
                }

                // The same inclusive 0.25 limit as the send branch.
                if (amount <= 0.25) {
                new AlertDialogHelper().showAlert(context,getString(R.string.message_not_valid_amount),""); return;
                }

                // A receive QR that passes every check also opens the send user-details screen
                // with the amount.
                AppUtils.getInstance().navigateToFragment(
                context,
                        SendTokenUserDetailsFragment.newInstance(
                        amount, data, true
                ),
                        "SEND_TOKEN_USER_DETAILS_FRAGMENT",
                        R.id.fl_main_activity, true, true
                );
                }

        } else {
            new AlertDialogHelper()
                    .showAlert(context,context.getResources().
                            getString(R.string.text_alert),context.getResources().
                            getString(R.string.message_err_update_balance_failed));
        }
    }
    // QR Lookup API(with AsyncTask)
    public final class QrLookupTask extends AsyncTask<Void, Void, PaymentDetails> {

        /**
         * Each task gets the manager from getInstance with the device id and empty value from
         * NetworkConstants.
         */
        public TspInteractionManager tspInteractionManager = TspInteractionManager.getInstance(
                NetworkConstants.deviceId, NetworkConstants.emptyValue);
        /**
         * The payee VPA from the scanned payload, sent as the payee address.
         */
        public String vpa;

        public QrLookupTask(String vpa) {
            this.vpa = vpa;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, so the loader is shown
            // before the network call starts.
            AppUtils.getInstance().showLoader(getAppContext(ScanQrFragment.this),
                    getAppContext(ScanQrFragment.this).getString(R.string.text_please_wait));
        }

        @Override
        public PaymentDetails doInBackground(Void... params) {
            // One random string, made with length argument 32, serves as both the transaction id
            // passed to validateAddPayee and the wallet id.
            String txnId = AppUtils.getInstance().generateRandomString(32);
            String timestamp = CLUtilities.getInstance().getTimestamp();
            WalletDetails walletDetails = new WalletDetails();
            walletDetails.setCurrency(SecureStorage.getInstance(getAppContext(ScanQrFragment.this)).
                    getEncryptedString("PHONE_NUMBER", ""));
            walletDetails.setWalletId(txnId);
            walletDetails.setWalletType(walletDetails.getOwnerId());
            walletDetails.setOwnerId("ValAdd");
            walletDetails.setAccountNumber("");
            walletDetails.setWalletName("0");
            walletDetails.setWalletVpa("http://upi");
            walletDetails.setIfsc("");
            walletDetails.setBranch("00");
            walletDetails.setKycStatus(CLUtilities.getInstance().getTspCode());
            walletDetails.setWalletStatus(CLUtilities.getInstance().getTimestamp());
            walletDetails.setBankCode("56");

            // The verified party carries the stored wallet address and user name read from
            // SecureStorage.
            VerifiedParty verifiedParty = new VerifiedParty();
            verifiedParty.setType("ACCOUNT");
            verifiedParty.setId(SecureStorage.getInstance(getAppContext(ScanQrFragment.this)).
                    getEncryptedString("USER_WALLET_ADDRESS", ""));
            verifiedParty.setAddress("TRUE");
            verifiedParty.setName(SecureStorage.getInstance(getAppContext(ScanQrFragment.this)).
                    getEncryptedString("USER_NAME", ""));

            // The payer is described with the device info and the user's stored VPA and name.
            PayerDetails payerDetails = new PayerDetails();
            payerDetails.setDeviceId(DeviceInfoHelper.getInstance().getDeviceInfo());
            payerDetails.setVpa(SecureStorage.getInstance(getContext()).
                    getEncryptedString("USER_VPA", ""));
            payerDetails.setPayerName(SecureStorage.getInstance(getAppContext(ScanQrFragment.this)).
                    getEncryptedString("USER_NAME", ""));
            payerDetails.setPin("0000");
            payerDetails.setPayerCode("1");
            payerDetails.setPayerType("PERSON");

            // Only the payee address comes from the scan; it is the VPA passed to the task.
            PayeeInfo payeeInfo = new PayeeInfo();
            payeeInfo.setType("1");
            payeeInfo.setAddr(vpa);

            // The whole request is built and sent off the main thread; the returned
            // PaymentDetails, possibly null, is handed to onPostExecute.
            return tspInteractionManager.validateAddPayee(
                    txnId,
                    DeviceInfoHelper.getInstance().getDeviceInfo(),
                    walletDetails,
                    verifiedParty,
                    payerDetails,
                    payeeInfo,
                    timestamp
            );
        }

        @Override
        public void onPostExecute(PaymentDetails result) {
            // The loader is dismissed first, on the main thread, whatever the outcome.
            AppUtils.getInstance().dismissLoader(getAppContext(ScanQrFragment.this));

            // Only a successful result opens the wallet sheet. The listed error codes get a
            // verification-failed alert that re-enables scanning on confirm. Any other result,
            // including null, gets a generic alert, and scanning is re-enabled at once.
            if (result != null && result.isSuccess()) {
                showUserSheetFor(
                        ScanQrFragment.this,
                        result);}
            else if (result != null && result.getErrorCode() != null && (result.getErrorCode().equals("ERRINTERSERVER")
                    || result.getErrorCode().equalsIgnoreCase("ERRCRTDVIC") || result.getErrorCode().equalsIgnoreCase("ERRPSOREJECT"))) {
                new AlertDialogHelper()
                        .showAlertWithAction(getAppContext(ScanQrFragment.this),getAppContext(ScanQrFragment.this).getResources().
                                        getString(R.string.title_verification_failed),
                                getAppContext(ScanQrFragment.this).getResources().
                                        getString(R.string.message_internal_server_error),
                                new ScreenManager.DialogActionListener() {
                            @Override
                            public void onConfirm() {
                                // Confirming re-enables scanning and restarts the camera only if
                                // the code came from a gallery pick that stopped it.
                                setScanEnabled(ScanQrFragment.this, true);
                                retryCameraStart(ScanQrFragment.this);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            } else if (result != null && result.getErrorCode() != null && result.getErrorCode().equalsIgnoreCase("INVWALLETADDR")) {
                // An invalid wallet address gets its own message but the same confirm handling as
                // the server errors above.
                new AlertDialogHelper()
                        .showAlertWithAction(getAppContext(ScanQrFragment.this), getAppContext(ScanQrFragment.this).getResources().
                                        getString(R.string.title_verification_failed),
                                getAppContext(ScanQrFragment.this).getResources().
                                        getString(R.string.message_invalid_wallet_address),
                                new ScreenManager.DialogActionListener() {
                            @Override
                            public void onConfirm() {
                                setScanEnabled(ScanQrFragment.this, true);
                                retryCameraStart(ScanQrFragment.this);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            } else {
                new AlertDialogHelper().showAlert(getAppContext(ScanQrFragment.this),getAppContext(ScanQrFragment.this).getResources().
                        getString(R.string.text_alert),getAppContext(ScanQrFragment.this).getResources().
                        getString(R.string.message_internal_server_error));

                // Unlike the alerts above, this branch re-enables scanning without waiting for the
                // user.
                setScanEnabled(ScanQrFragment.this, true);
                retryCameraStart(ScanQrFragment.this);
            }
        }}}
