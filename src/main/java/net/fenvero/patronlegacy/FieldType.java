package net.fenvero.patronlegacy;

/**
 * The kinds of field on the booking form.
 */
public enum FieldType {
    /**
     * Constant names are the strings name() gives and valueOf() reads.
     */
    Name, Email, Telephone, Loyalty, CardNumber, StartDate, ExpDate, IssueNo, CVV
}
