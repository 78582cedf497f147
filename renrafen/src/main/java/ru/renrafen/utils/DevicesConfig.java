/*
 * Holds the device configuration read from JSON: a list of device types, a list of devices and one
 * block of system-wide settings, all as public fields that Jackson fills directly. parse turns a
 * JSON string into this tree, and getInstance builds one from existing devices and settings
 * without any JSON. Each Device carries its own address, core ids, bit numbers and an optional
 * ExtraConfig, whose complexDevices each hold an Extra of pin and register settings. The is*
 * methods on Device classify it by comparing deviceType against fixed names, ignoring case.
 * Unknown JSON keys are skipped at every level, so extra input fields never cause a parse failure.
 */
package ru.renrafen.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Data;

import java.util.List;

/**
 * Класс, описывающий собой конфигурацию устройств.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class DevicesConfig {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DeviceType {
        public String deviceType;
        public String description;
        public boolean commandManagement = false;
        public boolean dataSource = false;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SystemSettings {
        /**
         * Every setting is a boxed Long or Double, so a key missing from the JSON leaves null
         * rather than zero, and readers must handle null before unboxing.
         */
        public Long trafficLightFlashingFrequency;
        public Long trafficLightDutyCycle;
        public Long trafficLightPhasesDuration;
        public Long admsPeriod;
        public Long deviceStatusControlPeriod;
        public Long safeStatePeriod;
        public Long actualStatePeriod;
        public Long heightExceededTimeout;
        public Double permittedVehicleHeight;
        public Long heightDataReliability;
        public Double permittedVehicleWidth;
        public Long widthDataReliability;
        public Long videoAnalyticsEventRequestPeriod;
        public Long trafficDataEventRequestPeriod;
        public Long adecTdc2DataRequestPeriod;
        public Long stoppedVehiclePeriod;
        public Long MPCEventRequestPeriod;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Device {
        public String deviceName;
        public String deviceType;
        public String ip;
        /**
         * A key missing from the JSON leaves -1 here, so an absent value cannot be told apart from
         * an explicit -1 in the input; the same holds for the core ids and bit numbers below.
         */
        public int port = -1;
        public long deviceCoreId = -1L;
        public long complexCoreId = -1L;
        public long boxCoreId = -1L;
        public String boxNumber;
        public String emulation;
        public String serviced;
        /**
         * Boxed like the matching SystemSettings fields, so an absent value stays null.
         */
        public Long admsPeriod;
        public Long trafficDataEventRequestPeriod;
        public String mk210Code;
        public int trafficLightBitRed = -1;
        public int trafficLightBitGreen = -1;
        public int trafficLightBitYellow = -1;
        public int barOpenBit = -1;
        public int barCloseBit = -1;
        public String impulsBar;
        public String pirusDetectorBit;
        public ExtraConfig extraConfig;

        /**
         * Only the name, ip and boxNumber are checked, each through DMUtils.isNotEmpty; port, the
         * core ids and deviceType play no part, so a device with port -1 can still count as
         * complete.
         */
        public boolean complete() {
            return DMUtils.isNotEmpty(deviceName) && DMUtils.isNotEmpty(ip)
                    && DMUtils.isNotEmpty(boxNumber);
        }

        public boolean hasIndicators() {
            // True for six of the type checks below; the ZPI, TPI, T4 and complex checks are not
            // included, so those types report no indicators.
            return isADMC() || isSensorMk210() || isSensorDT() || isSensorVDT() || isBox() || isRKVPG();
        }

        public boolean isADMC() {
            // The literal is the receiver of equalsIgnoreCase, so a null deviceType yields false
            // instead of throwing; every type check below follows the same pattern.
            return "\u0410\u0414\u041c\u0421".equalsIgnoreCase(deviceType);
        }

        public boolean isSensorMk210() {
            return "\u0414\u0422\u0414\u0422".equalsIgnoreCase(deviceType);
        }

        public boolean isSensorDT() {
            return "\u0414\u0422".equalsIgnoreCase(deviceType);
        }

        public boolean isSensorVDT() {
            return "\u0412\u0414\u0422".equalsIgnoreCase(deviceType);
        }

        // Cyrillic and Latin spellings of the same type names are both accepted
        public boolean isZPI() {
            return "\u0417\u041f\u0418 \u0410".equalsIgnoreCase(deviceType)
                    || "\u0417\u041f\u0418 A".equalsIgnoreCase(deviceType)
                    || "\u0417\u041f\u0418 \u0412/\u0421".equalsIgnoreCase(deviceType)
                    || "\u0417\u041f\u0418 B/C".equalsIgnoreCase(deviceType);
        }

        public boolean isTPI() {
            // Either of the two numbered variants matches; no other suffix does.
            return "\u0422\u041f\u04181".equalsIgnoreCase(deviceType) || "\u0422\u041f\u04182".equalsIgnoreCase(deviceType);
        }

        public boolean isT4() {
            return "\u0422.4".equalsIgnoreCase(deviceType) || "\u0422.4.\u0436".equalsIgnoreCase(deviceType);
        }

        public boolean isRKVPG() {
            return "\u0420\u041a\u0412\u041f\u0413".equalsIgnoreCase(deviceType);
        }

        public boolean isBox() {
            return "\u0428\u041a".equalsIgnoreCase(deviceType);
        }

        public boolean isComplex() {
            return "\u0421\u041a".equalsIgnoreCase(deviceType);
        }
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ExtraConfig {
        public String login;
        public String password;
        public String logLevel;
        public String roadControllerIp;
        /**
         * Stays null when the key is absent, and each entry's extra may likewise be null, so
         * callers walking this tree must check each level.
         */
        public List<ComplexDevice> complexDevices;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ComplexDevice {
        public String id;
        public String connectType;
        public String outputType;
        /**
         * The explicit name pins the JSON key to the lowercase form unumber; ucode and ip_address
         * below are mapped the same way.
         */
        @JsonProperty(value = "unumber")
        public String uNumber;
        @JsonProperty(value = "ucode")
        public String uCode;
        @JsonProperty(value = "ip_address")
        public String ipAddress;
        /**
         * Kept as a String here, unlike the int port on Device, so any numeric use needs a
         * conversion by the caller.
         */
        public String port;
        public String state;
        public String pollTime;
        public Extra extra;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Extra {
        /**
         * Every value in this class is held as a String, even counts, register addresses and pin
         * numbers, so callers do their own parsing; each snake_case key is mapped by its own
         * annotation.
         */
        @JsonProperty(value = "dev_cnt")
        public String devCnt;
        @JsonProperty(value = "command_interpreter")
        public String commandInterpreter;
        @JsonProperty(value = "use_mk210_pwm")
        public String useMk210Pwm;
        @JsonProperty(value = "input_addr")
        public String inputAddr;
        @JsonProperty(value = "input_state_reg_count")
        public String inputStateRegCount;
        @JsonProperty(value = "hold_addr")
        public String holdAddr;
        @JsonProperty(value = "hold_state_reg_count")
        public String holdStateRegCount;
        @JsonProperty(value = "close_gate_pin")
        public String closeGatePin;
        @JsonProperty(value = "open_gate_pin")
        public String openGatePin;
        @JsonProperty(value = "close_gate_inf_pin")
        public String closeGateInfPin;
        @JsonProperty(value = "open_gate_inf_pin")
        public String openGateInfPin;
        @JsonProperty(value = "close_gate_pin_scnd")
        public String closeGatePinScnd;
        @JsonProperty(value = "open_gate_pin_scnd")
        public String openGatePinScnd;
        @JsonProperty(value = "close_gate_inf_pin_scnd")
        public String closeGateInfPinScnd;
        @JsonProperty(value = "gate_signal_len")
        public String gateSignalLen;
        @JsonProperty(value = "ip_address2")
        public String ipAddress2;
        @JsonProperty(value = "port2")
        public String port2;
        @JsonProperty(value = "hold_addr2")
        public String holdAddr2;
        @JsonProperty(value = "hold_state_reg_count2")
        public String holdStateRegCount2;
        @JsonProperty(value = "red_pin")
        public String redPin;
        @JsonProperty(value = "green_pin")
        public String greenPin;
        @JsonProperty(value = "yellow_pin")
        public String yellowPin;
        @JsonProperty(value = "red_pin_scnd")
        public String redPinScnd;
        @JsonProperty(value = "green_pin_scnd")
        public String greenPinScnd;
        @JsonProperty(value = "yellow_pin_scnd")
        public String yellowPinScnd;
    }

    /**
     * Filled only by parse; getInstance never sets it, so it stays null on objects built that way.
     */
    public List<DeviceType> deviceTypes;
    public List<Device> devices;
    public SystemSettings systemSettings;

    public static DevicesConfig parse(String json) {
        try {
            // A new ObjectMapper is created on each call. Any exception, such as malformed JSON or
            // a value of the wrong type, is swallowed and reported only as a null result, so
            // callers must check for null and get no detail about the cause.
            return new ObjectMapper().readValue(json, DevicesConfig.class);
        } catch (Exception ex) {
            return null;
        }
    }

    public static DevicesConfig getInstance(List<Device> devices, SystemSettings systemSettings) {
        // Builds the config without JSON: devices and settings are set through the generated
        // setters, and deviceTypes is left null.
        DevicesConfig devicesConfig = new DevicesConfig();
        devicesConfig.setDevices(devices);
        devicesConfig.setSystemSettings(systemSettings);
        return devicesConfig;
    }
}
