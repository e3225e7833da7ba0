/*
 * Collects a payment card in a form, validates it locally, has a cloud function validate an
 * encrypted copy, then stores the card in the local database and appends it to the client's
 * backend record. Control runs from the next-step button through validateFields, an optional CPF
 * dialog and a confirm dialog, then through chained background callbacks: requestToken,
 * onTokenRequested, submitCardForValidation, onCardValidated, saveCard, saveCardToUser and
 * onCardSaved, which finishes the screen. validateFields copies the form into the cardNumber,
 * expirationDate, cardCvv, ownerName and ownerCpf fields, and the later callbacks read only those
 * copies. The other-owner checkbox decides whether the owner CPF comes from the profile or from
 * the CPF input.
 */
package com.galnodor.ui.wallet.addCard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mobapps.client.like.R;
import com.galnodor.common.base.BaseActivity;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.dao.CardDao;
import com.galnodor.data.db.models.Card;
import com.galnodor.util.ParseKeys;
import com.galnodor.util.CardCrypto;
import com.galnodor.util.MaskUtils;
import com.galnodor.util.AppUtils;
import com.galnodor.util.FormValidator;
import com.galnodor.ui.account.LoginActivity;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import creditcard.form.input.utils.validation.CardValidator;

import java.security.Security;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class AddCardActivity extends BaseActivity {

    /**
     * Result code set in onCardSaved, only when the caller asked for a result and the backend save
     * succeeded.
     */
    public static int RESULT_CARD_ADDED = 1002;
    public static String EXTRA_RESULT_REQUESTED;

    private EditText cardNumberInput;
    private EditText expirationDateInput;
    private EditText cvvInput;
    private EditText ownerNameInput;
    private EditText ownerCpfInput;

    private TextView ownerCpfLabel;

    private CheckBox cardForOtherOwnerBox;

    /**
     * Forced to true in onCreate when no cards are stored locally; otherwise it follows the
     * default checkbox. It decides whether saveCard and saveCardToUser unmark the other cards.
     */
    private boolean isDefaultCard = false;
    private boolean returnResultOnSave = false;

    private ProgressDialog progressDialog;

    private String userId;

    /**
     * Copies of the form values taken by validateFields. The asynchronous steps after confirmation
     * read these, not the inputs.
     */
    private String cardNumber;
    private String expirationDate;
    private String cardCvv;
    private String ownerName;
    /**
     * Holds the profile CPF while the card is the user's own. It is cleared to an empty string
     * when the other-owner box is checked, so validation must then read the typed CPF.
     */
    private String ownerCpf;

    private CardDao cardDao;

    private String clientId;
    /**
     * Starts as the session user's CPF and is replaced by a valid CPF typed in the CPF dialog.
     */
    private String profileCpf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);

        if (!getSession().isLoggedIn())
            finish();

        cardDao = AppRoomDatabase.getInstance(this).cardDao();

        clientId = getSession().getConfig().getPassengerId();
        profileCpf = getSession().getUser().getCpf();

        super.setToolbarTitle(R.string.add_card_title);
        super.setupToolbar();

        // Click no botão de prosseguir para o próximo passo
        findViewById(R.id.btnNextStep).setOnClickListener(v -> onNextStepClicked(v));

        // CheckBox para marcar o cartão como "Padrão"
        CheckBox checkboxMarcarComoPadrao = (CheckBox) findViewById(R.id.checkboxMarcarComoPadrao);

        // CheckBox para marcar o cartão como sendo de outra pessoa
        cardForOtherOwnerBox = (CheckBox) findViewById(R.id.checkboxCartaoOutraPessoa);

        // The first card is always the default: with zero stored cards the checkbox is hidden and
        // never consulted.
        if (cardDao.count() == 0) {
            isDefaultCard = true;
            checkboxMarcarComoPadrao.setVisibility(View.GONE);
        } else {
            checkboxMarcarComoPadrao.setOnClickListener(v -> onDefaultChecked(v));
        }

        cardForOtherOwnerBox.setOnClickListener(v -> onOtherOwnerChecked(v));

        cardNumberInput = (EditText) findViewById(R.id.cardNumber);
        expirationDateInput = (EditText) findViewById(R.id.cardExpirationDate);
        cvvInput = (EditText) findViewById(R.id.cardCVV);
        ownerNameInput = (EditText) findViewById(R.id.cardOwnerName);
        ownerCpfInput = (EditText) findViewById(R.id.cardOwnerCPF);

        // Tells onCardSaved whether to set RESULT_CARD_ADDED before finishing.
        returnResultOnSave = getIntent().getBooleanExtra(EXTRA_RESULT_REQUESTED, false);

        ownerCpfLabel = (TextView) findViewById(R.id.labelCardOwnerCPF);

//		Obtem o Id da parse do usuário logado
        if (ParseUser.getCurrentUser() != null) {
            // requestToken needs this id; when it is null the flow stops at the problem dialog.
            userId = ParseUser.getCurrentUser().getObjectId();
        }

        // Runs after the CPF views are looked up, because it may hide them.
        syncCpfWithProfile();
        addInputMasks();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        // Restores the id saved by onSaveInstanceState under the same "user" key.
        userId = savedInstanceState.getString("user");
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        outState.putString("user", userId);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Hides the CPF views only when the profile has a CPF. It never shows them, so an empty
     * profile CPF leaves their visibility unchanged.
     */
    private void syncCpfWithProfile() {
        ownerCpf = profileCpf;
        if (ownerCpf != null && !ownerCpf.isEmpty()) {
            hideCpfFields();
        }
    }

    private void addInputMasks() {
        // The masks insert separators while typing. Number, CVV and CPF are later read back
        // through MaskUtils.getUnmaskedText.
        cardNumberInput.addTextChangedListener(MaskUtils.createMaskWatcher(cardNumberInput, "#### #### #### ####"));
        // The date is read raw, keeping the slash that validateFields splits on: "08/27" becomes
        // ["08", "27"].
        expirationDateInput.addTextChangedListener(MaskUtils.createMaskWatcher(expirationDateInput, "##/##"));
        cvvInput.addTextChangedListener(MaskUtils.createMaskWatcher(cvvInput, "####"));
        ownerCpfInput.addTextChangedListener(MaskUtils.createMaskWatcher(ownerCpfInput, "###.###.###-##"));
    }

    private void onNextStepClicked(View v) {
        if (validateFields()) {
            onNextStep();
        }
    }

    private void onDefaultChecked(View v) {
        boolean checked = ((CheckBox) v).isChecked();
        // Only reachable when at least one card already exists, because the listener is set only
        // in that case.
        isDefaultCard = checked;
    }

    private void onOtherOwnerChecked(View v) {
        boolean checked = ((CheckBox) v).isChecked();
        // Checking makes the CPF input required. Unchecking restores the profile CPF and hides the
        // input again if the profile has one.
        if (checked) {
            ownerCpf = "";
            showCpfFields();
        } else {
            syncCpfWithProfile();
        }
    }

    /**
     * Checks every field instead of stopping at the first failure, so all errors are shown
     * together. It also fills the fields that the submit steps read.
     */
    private boolean validateFields() {

        cardNumber = MaskUtils.getUnmaskedText(cardNumberInput);
        expirationDate = expirationDateInput.getText().toString();
        String[] dateParts = expirationDate.split("/");
        cardCvv = MaskUtils.getUnmaskedText(cvvInput);
        ownerName = ownerNameInput.getText().toString();

        // The profile CPF is kept only for the user's own card when the profile has one. In every
        // other case, including an own card with an empty profile CPF, the typed CPF is used.
        if (!cardForOtherOwnerBox.isChecked() && profileCpf != null && !profileCpf.isEmpty()) {
            // nada a ser feito, neste caso deverá usar o CPF do perfil
        } else {
            ownerCpf = MaskUtils.getUnmaskedText(ownerCpfInput);
        }

        boolean validInput = true;

        if (ownerName.isEmpty()) {
            ownerNameInput.setError(getString(R.string.add_card_invalid_card_owner_name));
            validInput = false;
        }

        if (cardNumber.isEmpty() || !CardValidator.isValidCardNumber(cardNumber)) {
            cardNumberInput.setError(getString(R.string.add_card_invalid_card_number));
            validInput = false;
        }

        // The length check guards the index: "12" splits into one part and is rejected before
        // dateParts[1] is read.
        if (dateParts.length < 2 || !CardValidator.isValidMonth(dateParts[0]) || !CardValidator.isValidYear(dateParts[1])) {
            expirationDateInput.setError(getString(R.string.add_card_invalid_expiration_date));
            validInput = false;
        }

        if (!CardValidator.isValidCvv(cardCvv)) {
            cvvInput.setError(getString(R.string.add_card_invalid_card_cvv));
            validInput = false;
        }

        // An empty CPF is rejected before FormValidator is called.
        if (ownerCpf.isEmpty() || !FormValidator.INSTANCE.isValidCpf(ownerCpf)) {
            ownerCpfInput.setError(getString(R.string.add_card_invalid_cpf));
            validInput = false;
        }

        return validInput;
    }

    private void hideCpfFields() {
        ownerCpfLabel.setVisibility(View.GONE);
        ownerCpfInput.setVisibility(View.GONE);
    }

    private void showCpfFields() {
        ownerCpfLabel.setVisibility(View.VISIBLE);
        ownerCpfInput.setVisibility(View.VISIBLE);
    }

    /*
     * O próximo passo pode ser a entrada do CPF do usuário
     * ou confirmar o uso do cartão
     * */
    private void onNextStep() {
        // Reads the session CPF rather than profileCpf. The CPF dialog opens only when the card
        // belongs to someone else and the session has no CPF of the user's own.
        String sessionCpf = getSession().getUser().getCpf();
        if (!cardForOtherOwnerBox.isChecked() || (sessionCpf != null && !sessionCpf.isEmpty())) {
            showConfirmDialog();
        } else {
            showCpfDialog();
        }
    }

    private void showCpfDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText edittext = new EditText(this);
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        edittext.setHint(getString(R.string.add_card_cpf_hint));

        alert.setMessage(getString(R.string.add_card_request_cpf));
        alert.setTitle(getString(R.string.add_card_inform_cpf));

        alert.setView(edittext);
        edittext.addTextChangedListener(MaskUtils.createMaskWatcher(edittext, "###.###.###-##"));

        alert.setPositiveButton(getString(R.string.add_card_bt_confirm), (dialog, whichButton) -> onCpfEntered(edittext, dialog, whichButton));

        alert.setNegativeButton(getString(R.string.add_card_cancel), (dialog, whichButton) -> dialog.dismiss());
        alert.show();
    }

    private void onCpfEntered(EditText editText, DialogInterface dialog, int whichButton) {
        // Strips the mask separators before validation, so "123.456.789-09" is checked as eleven
        // digits.
        String newCpf = MaskUtils.unmask(editText.getText().toString());
        if (!FormValidator.INSTANCE.isValidCpf(newCpf)) {
            AppUtils.showSnackbar(this, getString(R.string.add_card_inform_valid_cpf), ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap), ContextCompat.getColor(getBaseContext(), R.color.black));
        } else {
            // A valid CPF goes to profileCpf, the session config flag and the session user.
            // saveCardToUser later writes profileCpf to the backend if the record has none. An
            // invalid CPF only shows a snackbar, and the flow must be restarted from the next-step
            // button.
            profileCpf = newCpf;
            getSession().getConfig().setHasCpf(true);
            getSession().getUser().setCpf(newCpf);
            showConfirmDialog();
        }
    }

    private void showConfirmDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.add_card_add_message)
                .setTitle(R.string.add_card_dialog_confirm_card_title);

        alert.setPositiveButton(R.string.add_card_bt_prosseguir, (dialog, whichButton) -> onConfirmClicked(dialog, whichButton));

        // Cancelling does nothing beyond the default dismissal; no request has been sent yet.
        alert.setNegativeButton(R.string.add_card_bt_cancel, (dialog, whichButton) -> {
        });

        alert.create().show();
    }

    private void onConfirmClicked(DialogInterface dialog, int whichButton) {
        // The card data was already validated by validateFields; this only starts the remote
        // steps.
        requestToken();
    }

    private void showProblemDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(R.string.add_card_ocurred_problem)
                .setTitle(R.string.add_card_dialog_confirm_card_title)
                .setCancelable(false);

        // The dialog cannot be cancelled, so the only way out is to log out and open the login
        // screen. This activity is not finished here.
        alert.setNeutralButton(R.string.add_card_bt_ok, (dialog, whichButton) -> onLogoutClicked(dialog, whichButton));

        alert.create().show();

    }

    private void onLogoutClicked(DialogInterface dialog, int whichButton) {
        ParseUser.logOut();
        Intent intentToLogin = new Intent(this, LoginActivity.class);
        startActivity(intentToLogin);
    }

    private void requestToken() {
        // Shown before the userId check so that the null-id path, the token failure and
        // onCardValidated can all dismiss it.
        progressDialog = ProgressDialog.show(this, getString(R.string.add_card_wait),
                getString(R.string.add_card_verifying_card), true);

        if (userId == null) {
            dismissProgressDialog();
            showProblemDialog();
            return;
        }

//		Carrega o provider para utilizar a API Bouncy Castle
        Security.addProvider(new BouncyCastleProvider());

//		Chama uma função de nuvem, passando parâmetros
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        // The token returned here is passed unchanged to the "validCard" call.
        ParseCloud.callFunctionInBackground("requestToken", params, (FunctionCallback<String>) (token, e) -> onTokenRequested(token, e));
    }

    private void onTokenRequested(String token, ParseException e) {
//		Caso não tenha ocorrido nenhuma falha
        if (e == null) {
            // Builds and sends the card request on the main thread, which is also where its toasts
            // and dialogs are handled.
            runOnUiThread(() -> {
                validateCardWithToken(token);
            });
        } else {
            dismissProgressDialog();
            e.printStackTrace();
            Toast.makeText(this, R.string.add_card_card_validation_failure, Toast.LENGTH_LONG).show();
        }
    }

    private void validateCardWithToken(String token) {
        submitCardForValidation(token);
    }

    private void dismissProgressDialog() {
        // Skips the dismiss while the activity is finishing and ignores a dialog that was never
        // created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!isFinishing())
                progressDialog.dismiss();
        }
    }

    public void submitCardForValidation(final String token) {
        // Indexing is safe only because validateFields accepted the date with at least two parts.
        String[] dateParts = expirationDate.split("/");
        String cardMonth = dateParts[0];
        String cardYear = dateParts[1];

        // The payload includes the CVC. It is encrypted with a key built from the package name
        // plus "_mob", and the same key is reused in onCardValidated.
        final JsonObject cardJson = new JsonObject();
        cardJson.addProperty("name", ownerName);
        cardJson.addProperty("number", cardNumber);
        cardJson.addProperty("month", cardMonth);
        cardJson.addProperty("year", cardYear);
        cardJson.addProperty("cvc", cardCvv);

        final String cardJsonString = cardJson.toString();
        final String key = getPackageName() + "_mob";
        try {
            String cardHash = CardCrypto.encrypt(cardJsonString, key);
//			Chama uma função de nuvem, passando parâmetros
            HashMap<String, Object> params = new HashMap<>();
            params.put("clientId", clientId);
            params.put("cardHash", cardHash);
            params.put("cpf", ownerCpf);
            params.put("token", token);
            // cardJson and key are carried into the callback so the stored copy can be
            // re-encrypted from the same object.
            ParseCloud.callFunctionInBackground("validCard", params, (FunctionCallback<HashMap>) (value, e) -> {
                onCardValidated(cardJson, key, value, e);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCardValidated(JsonObject cardJson, String key, HashMap params, ParseException e) {
        dismissProgressDialog();
        if (e == null) {
            try {
//				Criptografa a string do objeto JSON do cartão, sem o CVV, que não é guardado
                cardJson.remove("cvc");
                String cardHash = CardCrypto.encrypt(cardJson.toString(), key);

//				Cria um objeto cartão e atribui os valores do formulário
                Card newCard = new Card();
                newCard.setOwnerName(ownerName);
                newCard.setIsDefault(isDefaultCard ? 1 : 0);
                // Keeps only the edges of the number, e.g. "4111111111111111" gives "4111" and
                // "1111". This relies on validation having accepted a full card number.
                newCard.setFourFirstDigits(cardNumber.substring(0, 4));
                newCard.setFourLastDigits(cardNumber.substring(cardNumber.length() - 4));
                newCard.setEncriptedCard(cardHash);
                newCard.setDueDate(expirationDate);
                newCard.setCpf(ownerCpf);
                // 1 means the card belongs to the logged-in client, that is, the other-owner box
                // is unchecked.
                newCard.setIsClientOwner(!cardForOtherOwnerBox.isChecked() ? 1 : 0);

                saveCard(newCard);

                // This toast appears as soon as the local insert is done and the backend fetch has
                // started, before the backend save completes.
                Toast.makeText(this, R.string.add_card_card_validation_success, Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            e.printStackTrace();
            Toast.makeText(this, R.string.add_card_card_validation_failure, Toast.LENGTH_LONG).show();
        }
    }

    private void saveCard(Card newCard) {
        // Room returns the new row id as a long, cast here to int. It is set on the card before
        // saveCardToUser serialises it, so the backend copy carries the same id.
        int id = (int) cardDao.insert(newCard);
        newCard.setId(id);
        if (isDefaultCard) {
            getSession().getConfig().setCreditCardMain(id);
            getSession().getConfig().setDefaultCardOwnerId(id);
            // Clearing runs before the new id is marked, so the new card's flag is set last and
            // stays marked.
            cardDao.clearDefault();
            cardDao.setDefaultById(id);
        }
//		Seleciona a tabela de clientes
        ParseObject tabClientes = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, clientId);
//		Traz os valores no objeto escolhido
        tabClientes.fetchInBackground((GetCallback<ParseObject>) (object, e) ->
        {
            saveCardToUser(newCard, object, e);
        });
    }

    private void saveCardToUser(Card newCard, ParseObject object, ParseException e) {
//      Caso não ocorra nenhuma falha
        if (e == null) {
            // A CPF is written to the backend only when the record has none. For another owner's
            // card it writes the user's own CPF, and for an own card it writes ownerCpf.
            String userCpf = object.getString("cpf");
            boolean hasCpf = (userCpf != null && !userCpf.isEmpty());
            //se o cartão é de outra pessoa e não há um CPF no cadastro vai associar o CPF ao usuário
            if (cardForOtherOwnerBox.isChecked() && !hasCpf) {
                profileCpf = MaskUtils.unmask(this.profileCpf);
                object.put("cpf", profileCpf);
                //se o cartão NÃO é de outra pessoa e não há um CPF no cadastro vai associar o CPF ao usuário
            } else if (!cardForOtherOwnerBox.isChecked() && !hasCpf) {
                getSession().getUser().setCpf(ownerCpf);
                object.put("cpf", ownerCpf);
            }

            // The existing array is edited in place. When the new card is the default, every
            // stored entry's isDefault is set to 0 before the new card is appended.
            JSONArray existing_cards = object.getJSONArray(ParseKeys.CARDS_FIELD);
            JSONArray cards;
            if (existing_cards == null) {
                cards = new JSONArray();
            } else {
                cards = existing_cards;
                if (newCard.isDefault()) //define todos os cartões cadastrados nesta Parse como não padrão
                {
                    for (int i = 0; i < cards.length(); i++) {
                        try {
                            JSONObject card = cards.getJSONObject(i);
                            card.put("isDefault", 0);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            // Cria Gson
            Gson gson = new Gson();

            try {
                // Gson converts the Card to a JSON string, which is re-parsed as an org.json
                // object so it can join the JSONArray. The whole array is then written back.
                JSONObject cardJson = new JSONObject(gson.toJson(newCard));
                cards.put(cardJson);
                object.put(ParseKeys.CARDS_FIELD, cards);
                object.saveInBackground((SaveCallback) e1 -> onCardSaved(e1));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else {
            e.printStackTrace();
            Toast.makeText(this, R.string.wallet_update_card_error, Toast.LENGTH_LONG).show();
        }
    }

    private void onCardSaved(ParseException e) {
        if (e == null) {
            // On success the activity finishes whether or not a result was requested. On failure
            // it stays open, even though the card is already in the local database.
            if (returnResultOnSave) {
                setResult(RESULT_CARD_ADDED);
            }
            finish();
        } else {
            e.printStackTrace();
            Toast.makeText(this, R.string.wallet_update_card_error, Toast.LENGTH_LONG).show();
        }
    }
}
