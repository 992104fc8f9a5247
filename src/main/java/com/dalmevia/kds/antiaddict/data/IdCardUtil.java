package com.dalmevia.kds.antiaddict.data;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Checks an 18-character resident ID number: region digits, date of birth and check digit.
 * Answers "yes" for a valid number, otherwise the error text shown to the player.
 */
public class IdCardUtil {
    // Province codes (first two digits) of mainland regions, Hong Kong, Macao and Taiwan.
    private static final List<String> REGIONS = Arrays.asList("11", "12", "13", "14", "15", "21", "22", "23",
            "31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52", "53",
            "54", "61", "62", "63", "64", "65", "71", "81", "82");
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_DIGITS = "10X98765432";

    public static String checkIdCard(String id) {
        String idNum = id.trim().toUpperCase(Locale.ROOT);
        if (idNum.length() != 18) {
            return "身份证号码长度应该为18位";
        }
        if (!idNum.matches("\\d{17}[0-9X]")) {
            return "身份证号码前17位应为数字，最后一位应为数字或X";
        }
        if (!REGIONS.contains(idNum.substring(0, 2))) {
            return "身份证地区编码错误";
        }
        LocalDate birth;
        try {
            birth = LocalDate.of(Integer.parseInt(idNum.substring(6, 10)),
                    Integer.parseInt(idNum.substring(10, 12)), Integer.parseInt(idNum.substring(12, 14)));
        } catch (DateTimeException e) {
            birth = null;
        }
        if (birth == null || birth.getYear() < 1900 || birth.isAfter(LocalDate.now())) {
            return "身份证出生日期无效";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNum.charAt(i) - '0') * WEIGHTS[i];
        }
        if (CHECK_DIGITS.charAt(sum % 11) != idNum.charAt(17)) {
            return "身份证校验码错误，不是合法的身份证号码";
        }
        return "yes";
    }
}
