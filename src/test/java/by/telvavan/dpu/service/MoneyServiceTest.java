package by.telvavan.dpu.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import by.telvavan.ssf.flk.models.pack.pu3.Money;
import by.telvavan.ssf.flk.models.pack.pu3.Payments;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The order of a PU-3 record's payments and the first payment of a month, which the payment table
 * merges its cells by, with a payment entered but not yet stored (no id).
 */
class MoneyServiceTest {

    private static Money payment(Integer id) {
        Money money = new Money();
        money.setId(id);
        money.setMonth(3);
        money.setDtar("01.03.2025");
        return money;
    }

    @Test
    void paymentWithoutIdComesAfterTheStoredOnesOfItsMonthAndIsNotTheFirst() {
        Money stored = payment(7);
        Money entered = payment(null);
        Payments march = new Payments();
        march.setMoney(List.of(entered, stored));

        MoneyService service = new MoneyService();
        assertEquals(List.of(stored, entered), service.getSortedMoneyList(List.of(march)));
        assertFalse(service.isFirstPay(List.of(stored, entered), entered));
    }
}
