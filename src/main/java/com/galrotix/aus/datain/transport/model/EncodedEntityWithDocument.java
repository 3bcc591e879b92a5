package com.galrotix.aus.datain.transport.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class EncodedEntityWithDocument {

    @NonNull
    private String token = null;

    /**
     * Base64 of the RSA cipher text of the JSON body.
     */
    @NonNull
    private String data = null;

    public EncodedEntityWithDocument() {
    }
}
