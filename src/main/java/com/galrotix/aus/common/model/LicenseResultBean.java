/*
 * Holds node, user, remaining-day and status figures as ints with Lombok accessors and toString.
 */
package com.galrotix.aus.common.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class LicenseResultBean {
    private int nodeNum;
    private int userNum;
    //剩余时间
    private int availableDay;
    private int status;

}
