/*
 * Shows one saved card passed in the intent and lets the user delete it or mark it as the default.
 * Both actions change the local card table first and then push the result to the client object on
 * the server. Delete fetches the client, drops this card from its card array by id and saves it.
 * The default toggle uploads the whole local card list as JSON. onCreate must set the card, the
 * dao and the passenger id before setupViews runs, because every handler reads them.
 */
package com.galnodor.ui.wallet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.mobapps.client.like.R;
import com.galnodor.common.base.BaseActivity;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.dao.CardDao;
import com.galnodor.data.db.models.Card;
import com.galnodor.util.ParseKeys;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CardViewActivity extends BaseActivity {

    /**
     * Intent extra key. Its value must be a Serializable Card, which onCreate reads back.
     */
    public static String EXTRA_CARD = "card";

    /**
     * Created by deleteCard and dismissed only by the delete callbacks; the default toggle never
     * shows it.
     */
    private ProgressDialog progressDialog;

    private Card card;
    private CardDao cardDao;
    /**
     * Object id of the client record on the server that holds the card array, read from settings.
     */
    String parseObjectId;
    private void setupViews() {
        super.setToolbarTitle(R.string.card_view_card_title);
        super.setupToolbar();

        CheckBox usarSempre = (CheckBox) findViewById(R.id.checkboxUsarSempre);

        // Only the last four digits are formatted into the string resource, so the full number is
        // never shown.
        String finalDigits = this.getString(R.string.card_view_hide_numbers, card.getFourLastDigits());

        ((TextView) findViewById(R.id.cardFinalNumber)).setText(finalDigits);
        ((TextView) findViewById(R.id.cardTitleOwnerName)).setText(this.card.getOwnerName());
        ((TextView) findViewById(R.id.cardDueDate)).setText(this.card.getDueDate());

        // A default card hides the checkbox, so this screen cannot unset an existing default.
        if(this.card.isDefault())
            usarSempre.setVisibility(View.GONE);
        else
            usarSempre.setOnClickListener(this::onUseAlwaysChanged);

        findViewById(R.id.btnExcluirCartao).setOnClickListener(this::onDeleteClicked);
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteCard();
    }

    /**
     * Callback for the client fetch. It rebuilds the card array without entries whose "id" matches
     * this card and saves it. For example, stored ids 3, 7 and 9 with card id 7 give 3 and 9. A
     * JSON error dismisses the dialog without a toast, and a fetch error also shows one. A missing
     * array saves an empty one.
     */
    private void removeCardFromUser(ParseObject user, ParseException e) {
        if(e == null) {
            try {
                JSONArray cards = user.getJSONArray(ParseKeys.CLIENT_CARDS);
                JSONArray newCards = new JSONArray();
                // A client with no card array stored has no card to remove there.
                for (int i = 0; cards != null && i < cards.length(); i ++) {
                    if(cards.getJSONObject(i).getInt("id") != card.getId()) {
                        newCards.put(cards.get(i));
                    }
                }
                user.put(ParseKeys.CLIENT_CARDS, newCards);
                user.saveInBackground(this::onCardDeleted);
            } catch (JSONException e1) {
                progressDialog.dismiss();
                e1.printStackTrace();
            }
        } else {
            progressDialog.dismiss();
            e.printStackTrace();
            Toast.makeText(this, R.string.wallet_update_card_error, Toast.LENGTH_LONG).show();
        }
    }

    private void onUseAlwaysChanged(View view) {
        CheckBox checkbox = (CheckBox) view;
        // When checked, the default is cleared before this card's id is set, so the new mark is
        // not wiped. When unchecked, only the clear runs.
        if(checkbox.isChecked()) {
            cardDao.clearDefault();
            cardDao.setDefaultById(card.getId());
        } else {
            this.cardDao.clearDefault();
        }
        
        // Uploads the local card list to the client object on the server.
        new Thread() {
            private void finishAfterSave(ParseException e) {
                if(e == null) {
                    finish();
                } else {
                    e.printStackTrace();
                }
            }

            // The list goes through Gson and back into a JSONArray, so the server copy mirrors the
            // local rows field for field. The screen closes only after the save succeeds.
            private void saveCardList(List<Card> list, ParseObject clientAux, ParseException e) {
                if(e == null) {
                    try {
                        JSONArray cards = new JSONArray(new com.google.gson.Gson().toJson(list));
                        clientAux.put(ParseKeys.CLIENT_CARDS, cards);
                        clientAux.saveInBackground(this::finishAfterSave);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    e.printStackTrace();
                    Toast.makeText(CardViewActivity.this, R.string.wallet_update_card_error, Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void run() {
                // The dao updates above finished before this thread started, so the list already
                // includes the new default state.
                List<Card> cards = AppRoomDatabase.getInstance(getApplicationContext()).cardDao().getAll();
                ParseObject clientObj = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, parseObjectId);

                clientObj.fetchInBackground((object, e) -> saveCardList(cards, object, e));
            }
        }.start();
    }

    private void onDeleteClicked(View view) {
        showDeleteConfirm();
    }

    /**
     * Finishes on success and dismisses the dialog in both cases. On failure the screen stays open
     * while the local row is already gone.
     */
    private void onCardDeleted(ParseException e) {
        if(e == null) {
            finish();
        } else {
            e.printStackTrace();
        }
        progressDialog.dismiss();
    }

    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.card_view_delete_card_message)
                .setTitle(R.string.card_view_dialog_confirm_card_title);
        builder.setPositiveButton(R.string.card_view_bt_ok, this::onDeleteConfirmed);
        // Cancel only closes the dialog.
        builder.setNegativeButton(R.string.card_view_bt_cancel, (d, w) ->  { });
        builder.create().show();
    }

    private void deleteCard() {

        // The progress dialog is indeterminate and cannot be cancelled, so the user waits until a
        // callback dismisses it.
        progressDialog = ProgressDialog.show(this,
                getString(R.string.card_view_wait_ellipsis),
                getString(R.string.card_view_erasing_card),
                true,
                false);

        // The local row is deleted before the server fetch. If the fetch or save fails, the card
        // stays on the server but is gone locally; a failed fetch says so.
        AppRoomDatabase.getInstance(this).cardDao().delete(card);

        ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, this.parseObjectId)
                .fetchInBackground(this::removeCardFromUser);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_view);
        // With no extras, the activity finishes before setupViews, so card, cardDao and
        // parseObjectId stay unset.
        if(getIntent().getExtras() == null) {
            Toast.makeText(this, R.string.card_view_erro_getting_card_info, Toast.LENGTH_LONG).show();
            finish();
        } else {
            this.parseObjectId = getApp().getSettings().getPassengerId();
            this.cardDao = AppRoomDatabase.getInstance(this).cardDao();
            this.card = (Card) getIntent().getExtras().getSerializable(EXTRA_CARD);
            setupViews();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the item is still passed on to the superclass.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
