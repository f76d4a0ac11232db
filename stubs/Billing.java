/**
 * Stand-in for the phone operator's billing service (buying coins and gems), which is not rebuilt:
 * it answers unpaid. Only a test's own call to setPaid may change that.
 */
final class Billing {
    private static boolean paid;

    static void setPaid(boolean value) {
        paid = value;
    }

    static boolean buy(int kind, int amount) {
        return paid;
    }
}
