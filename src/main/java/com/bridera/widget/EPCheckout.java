package com.bridera.widget;

import java.io.Serializable;

/**
 * Holds one checkout's parameters. The fields are public and also have accessors. Request building
 * reads the fields directly and treats an empty string the same as null.
 */
public class EPCheckout implements Serializable {

    /**
     * amount for payment
     */
    public String amount;

    /**
     * orderRefNum for payment
     */
    public String orderRefNum;

    /**
     * expiryDate for customer to pay
     */
    public String expiryDate;

    /**
     * merchantHashedReq for authentication
     */
    public String merchantHashed;

    /**
     * autoRedirect for redirection
     */
    public String autoRedirect;

    /**
     * emailAdd for email address, it is optional
     */
    public String emailAdd;

    /**
     * mobileNo for mobile number, it is optional
     */
    public String mobileNo;

    /**
     * bankIdentificationNum for Bank Identification is optional
     */
    public String bankIdentificationNum;

    /**
     * paymentMethod for payment method, it is optional
     */
    public String paymentMethod;

    /**
     * isRequestEncrypted to send the merchant hashed request, used by InitializeMerchant
     */
    public boolean isRequestEncrypted;




    /**
     * Empty constructor
     */
    public EPCheckout() {
        super();
    }

    /**
     * constructor with merchant Hashed field.
     * @param amount
     * @param orderRefNum
     * @param expiryDate
     * @param merchantHashed
     * @param paymentMethod
     * @param emailAdd
     * @param mobileNo
     * @param bankIdentificationNum
     */
    public EPCheckout(String amount,
                      String orderRefNum,
                      String expiryDate,
                      String merchantHashed,
                      String paymentMethod,
                      String emailAdd,
                      String mobileNo,
                      String bankIdentificationNum) {
        // Leaves autoRedirect null and isRequestEncrypted false. Any merchantHashed passed here is
        // replaced when proceedToCheckout computes its own.
        this.amount = amount;
        this.orderRefNum = orderRefNum;
        this.expiryDate = expiryDate;
        this.merchantHashed = merchantHashed;
        this.paymentMethod = paymentMethod;
        this.emailAdd = emailAdd;
        this.mobileNo = mobileNo;
        this.bankIdentificationNum = bankIdentificationNum;
    }

    /**
     * constructor without merchant Hashed field.
     * @param amount
     * @param orderRefNum
     * @param expiryDate
     * @param paymentMethod
     * @param emailAdd
     * @param mobileNo
     * @param bankIdentificationNum
     */
    public EPCheckout(String amount,
                      String orderRefNum,
                      String expiryDate,
                      String paymentMethod,
                      String emailAdd,
                      String mobileNo,
                      String bankIdentificationNum) {

        // Leaves merchantHashed and autoRedirect null and isRequestEncrypted false.
        // proceedToCheckout fills merchantHashed and sets autoRedirect to "1".
        this.amount = amount;
        this.orderRefNum = orderRefNum;
        this.expiryDate = expiryDate;
        this.paymentMethod = paymentMethod;
        this.emailAdd = emailAdd;
        this.mobileNo = mobileNo;
        this.bankIdentificationNum = bankIdentificationNum;
    }

    /**
     * @return amount
     */
    public String getAmount() {
        return amount;
    }

    /**
     * @param amount Set the amount
     */
    public void setAmount(String amount) {
        // amount and orderRefNum must be non-null and non-empty. Otherwise proceedToCheckout
        // reports the mandatory-field error instead of loading.
        this.amount = amount;
    }

    /**
     * @return orderRefNum
     */
    public String getOrderRefNum() {
        return orderRefNum;
    }

    /**
     * @param orderRefNum Set the order reference number
     */
    public void setOrderRefNum(String orderRefNum) {
        this.orderRefNum = orderRefNum;
    }

    /**
     * @return expiry date
     */
    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * @param expiryDate expiry Date
     */
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * @return merchant hashed request
     */
    public String getMerchantHashed() {
        return merchantHashed;
    }

    /**
     * @param merchantHashed Hashed Request
     */
    public void setMerchantHashed(String merchantHashed) {
        // Replaced by proceedToCheckout with the result of generateMerchantHashedReq. A null there
        // means encryption failed, and the parameter is left out of the form.
        this.merchantHashed = merchantHashed;
    }

    /**
     * @return auto redirect
     */
    public String getAutoRedirect() {
        return autoRedirect;
    }

    /**
     * @param autoRedirect sets auto redirect
     */
    public void setAutoRedirect(String autoRedirect) {
        // Any value set here is replaced with "1" by proceedToCheckout before the request is
        // hashed.
        this.autoRedirect = autoRedirect;
    }

    /**
     * @return emailAdd Returns the email address
     */
    public String getEmailAdd() {
        return emailAdd;
    }

    /**
     * @param emailAdd Set the email address
     */
    public void setEmailAdd(String emailAdd) {
        this.emailAdd = emailAdd;
    }

    /**
     * @return mobileNo Return mobile number
     */
    public String getMobileNo() {
        return mobileNo;
    }

    /**
     * @param mobileNo Set mobile number
     */

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    /**
     * @return bankIdentificationNum Return BankIdentification Number
     */
    public String getBankIdentificationNum() {
        return bankIdentificationNum;
    }

    /**
     * @param bankIdentificationNum Set Bank Identification Number
     */
    public void setBankIdentificationNum(String bankIdentificationNum) {
        this.bankIdentificationNum = bankIdentificationNum;
    }

    /**
     * @return paymentMethod Return payment method
     */
    public String getPaymentMethod() {
        return paymentMethod;

    }

    /**
     * @param paymentMethod Set payment method
     */
    public void setPaymentMethod(String paymentMethod) {
        // Sent as paymentMethod. A null or empty value leaves the parameter out of both the hashed
        // and the posted data.
        this.paymentMethod = paymentMethod;
    }

}
