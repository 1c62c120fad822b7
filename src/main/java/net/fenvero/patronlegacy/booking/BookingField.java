/*
 * Represents one input on the booking form. Its type sets the starting value, label, error text
 * and hint, and validate recomputes the valid flag after construction, setValue and setRequired.
 * Name, email and telephone are prefilled from the "Prefs" shared preferences and loyalty from
 * settings, while the card fields start empty. The date types keep a second part in auxValue,
 * which setValue fills when aux is true.
 */
package net.fenvero.patronlegacy.booking;

import android.content.Context;
import android.content.SharedPreferences;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.FieldType;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;

public class BookingField {

    private FieldType type;
    private String value = "";
    private String auxValue = "";
    /**
     * Cached result of validate, refreshed each time the value, auxValue or the required flag
     * changes.
     */
    private Boolean valid = false;
    private String label = "";
    private String errorText = "";
    private String hint = "";
    /**
     * Kept only for the CardNumber type; that field's own value still starts empty.
     */
    private String cardNumber = "";
    /**
     * Only the Telephone check reads this; setRequired turns it on and nothing turns it off.
     */
    private Boolean required = false;

    public BookingField(FieldType ty, AppSettings settings, String cardNo, Context context)
    {
        this.type = ty;
        this.cardNumber = "";
        if(this.type == FieldType.CardNumber)
        {
            this.cardNumber = cardNo;
        }
        SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        switch(this.type){
            case Loyalty:
                this.value = settings.loyaltySetting;
                this.label = settings.loyaltyName;
                // The #LOYALTYLENGTH# token in the error string is replaced by the configured
                // loyalty length, for example 8.
                this.errorText = settings.loyaltyName + " " + context.getResources().getString(R.string.numberInvalid).replace("#LOYALTYLENGTH#", Integer.toString(settings.loyaltyLength));
                this.hint = context.getResources().getString(R.string.ifYouHaveOneStart) + " " + settings.loyaltyName + " " + context.getResources().getString(R.string.ifYouHaveOneEnd);

                break;
            case Name:
                this.value = prefs.getString("settingName", "");
                this.label = context.getResources().getString(R.string.nameOnCard);
                this.errorText = context.getResources().getString(R.string.nameRequired);
                this.hint = "";
                break;
            case Email:
                this.value = prefs.getString("settingEmail", "");
                this.label =  context.getResources().getString(R.string.emailAddress);
                this.errorText = context.getResources().getString(R.string.emailAddressIncorrect);
                this.hint = context.getResources().getString(R.string.bespokeEmailInfo);
                break;
            case Telephone:
                this.value = prefs.getString("settingTelephone", "");
                this.label = context.getResources().getString(R.string.telephone);
                this.errorText = context.getResources().getString(R.string.telephoneNumberMust);
                this.hint = context.getResources().getString(R.string.bespokeTelephoneInfo);
                break;
            case CardNumber:
                this.value = "";
                this.label = context.getResources().getString(R.string.cardNumber);
                this.errorText = context.getResources().getString(R.string.cardNumberIncorrect);
                this.hint = "";
                break;
            case ExpDate:
                this.value = "";
                this.label = context.getResources().getString(R.string.expiryDate);
                this.errorText = context.getResources().getString(R.string.expiryDateIsIncorrect);
                this.hint = "";
                break;
            case CVV:
                this.value = "";
                this.label = context.getResources().getString(R.string.cvvCode);
                this.errorText = context.getResources().getString(R.string.cvvCodeMissing);
                this.hint = context.getResources().getString(R.string.yourCVVcode);
                break;
            case IssueNo:
                this.value = "";
                this.label = context.getResources().getString(R.string.issueNumber);
                this.errorText = context.getResources().getString(R.string.issueNumberIsRequired);
                this.hint = context.getResources().getString(R.string.issueNumberIsOnly);
                break;
            case StartDate:
                this.value = "";
                this.label = context.getResources().getString(R.string.startDate);
                this.errorText = context.getResources().getString(R.string.startDateIsIncorrect);
                this.hint = context.getResources().getString(R.string.startDateIsOnly);
                break;
            // Types not listed here get empty strings, and because validate has no case for them
            // either, they stay invalid.
            default:
                this.value = "";
                this.label = "";
                this.errorText = "";
                this.hint = "";
                break;

        }
        this.auxValue = "";

        // The starting validity uses the settings loyalty result, so a prefilled name or a
        // well-formed saved email is valid at once.
        this.valid = validate(settings.loyaltyResultOk);

    }

    /**
     * Checks the current value, and for the date types auxValue too, against the rule for this
     * type. loyaltyCheckStillOk matters only for Loyalty.
     */
    private Boolean validate(Boolean loyaltyCheckStillOk)
    {
        Boolean validLength = false;
        switch(this.type){

            case CardNumber:

                // Accepts 12 to 20 characters; only the length is checked, not the characters.
                if(this.value.length() > 11 && this.value.length() < 21)
                { validLength = true; }

                break;

            case Email:

                if(this.value.equals("") || !Utils.isValidEmail(value))
                { validLength = false; }
                else { validLength = true; }
                break;

            case Loyalty:

                // An empty loyalty number is always valid; a filled one is valid only while the
                // loyalty check flag is true.
                if(!this.value.equals("") && !loyaltyCheckStillOk)
                { validLength = false; }
                else { validLength = true; }

                break;

            case Telephone:

                // When required is set, a blank telephone fails; otherwise a blank one passes and
                // only a non-empty, badly formed number fails.
                if(required && (this.value.equals("") || !Utils.isValidCode(value)) )
                { validLength = false; }
                else { if(!this.value.equals("") && !Utils.isValidCode(value)) validLength = false; else validLength = true; }
                break;

            case ExpDate:

                // The month must be "01" to "12" and the second part exactly two characters, so
                // "07" with "26" passes while "7" fails.
                if(isValidMonth() && this.auxValue.length() == 2)
                { validLength = true; }
                else
                    validLength = false;
                break;

            case CVV:

                // Accepts only 3 or 4 characters.
                if(this.value.length() > 2 && this.value.length() < 5)
                { validLength = true; }
                else
                    validLength = false;
                break;

            case Name:
                if(!this.value.equals(""))
                { validLength = true; }
                else
                    validLength = false;
                break;

            case StartDate:

                // The start date is optional: both parts empty passes, but once either part is
                // filled, both must meet the same rule as the expiry date.
                if(!this.value.equals("") || !this.auxValue.equals("")) {
                    if (isValidMonth() && this.auxValue.length() == 2)
                    { validLength = true; }
                    else
                        validLength = false;
                }
                else{
                    validLength = true;
                }
                break;

            case IssueNo:

                //issue number can be at most two digits
                if(!this.value.equals("") && this.value.length() >= 3)
                { validLength = false; }
                else
                    validLength = true;
                break;

        }
        // A type with no case above keeps false.
        return validLength;
    }

    private Boolean isValidMonth()
    {
        // Needs exactly two characters, and text that is not a number becomes 0 through the
        // fallback, so "00", "13" and "ab" all fail.
        if(this.value.length() != 2){ return false; }
        int monthInt = Utils.parseIntOrDefault(this.value,0);

        return monthInt < 13 && monthInt > 0;
    }

    public void setRequired()
    {
        this.required = true;
        // Passes false for the loyalty flag, so a loyalty field made required with a value becomes
        // invalid.
        this.valid = validate(false);
    }

    //set value, also for second part of values like expiry date
    public void setValue(String value, Boolean aux, Boolean loyaltyCheckStillOk)
    {
        // When aux is true, the value goes into the second part, such as the date's two-character
        // year; validity is then recomputed from both parts.
        if(aux) this.auxValue = value; else this.value = value;
        this.valid = validate(loyaltyCheckStillOk);
    }

    public FieldType getType(){ return this.type; }
    public String getValue(){ return this.value; }
    public String getAuxValue(){ return this.auxValue; }
    public Boolean isValid(){ return this.valid; }
    public String getLabel(){ return this.label; }
    public String getErrorText(){ return this.errorText; }
    public String getHint(){ return this.hint; }
    public String getCardNumber() { return this.cardNumber;}



}
