/*
 * Holds the Random shared by all pack builders and produces random technical states: normal with
 * probability 59/60, otherwise a partial or a full failure chosen with equal odds.
 */
package ru.renrafen.proxyboss.emulator;

import java.util.Random;

import ru.renrafen.proxyboss.model.Message;

/**
 Класс для заполнения показателей, общих для всех типов устройств, случайными данными
 */

public class CommonPack {
    protected static final Random random = new Random();

    protected static final String[] states = {
            Message.TechnicalState.NORMAL_OPERATION,
            Message.TechnicalState.PARTIAL_FAILURE,
            Message.TechnicalState.COMPLETE_FAILURE
    };

    public static Message.TechnicalState generateTechnicalState() {

        var technicalState = new Message.TechnicalState();

        // с вероятностью 1/60 сообщим о техническом состоянии отличном штатному
        boolean isOk = random.nextInt(60) != 0;
        if (isOk) {
            technicalState.setState(states[0]);
            technicalState.setMessage("");
        }
        else {
            // nextInt(2)+1 yields only 1 or 2, so states[0] is never picked on this branch; each
            // failure state has an overall probability of 1/120.
            int value = random.nextInt(2) + 1;
            technicalState.setState(states[value]);
            technicalState.setMessage("Видимо что-то случилось");
        }
        return technicalState;
    }
}
