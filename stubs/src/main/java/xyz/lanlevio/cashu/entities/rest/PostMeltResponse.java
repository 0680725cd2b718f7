/*
 * Stand-in for the Cashu library's PostMeltResponse: the NUT-05 melt answer {"paid", "state", ...}.
 */
package xyz.lanlevio.cashu.entities.rest;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PostMeltResponse {

    private boolean paid;
    private String state;
}
