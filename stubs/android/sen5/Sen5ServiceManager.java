/*
 * Stand-in for the set-top box vendor's framework class android.sen5.Sen5ServiceManager (system service
 * "sen5_service"), which is part of the device firmware and not served by any registry. Only the members
 * DVBService and DVBDataProvider call: the customer and product names of the box, which pick the
 * channel database assets (<product>.db, custom_<product>.db). The host registers an instance under
 * "sen5_service" with the names of the box.
 */
package android.sen5;

public class Sen5ServiceManager {
    private final String mCustomerName;
    private final String mProductName;

    public Sen5ServiceManager(String customerName, String productName) {
        mCustomerName = customerName;
        mProductName = productName;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public String getProductName() {
        return mProductName;
    }
}
