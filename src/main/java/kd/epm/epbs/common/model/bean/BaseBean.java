/*
 * Holds the id, number and name that the model beans inherit; each starts null and is only read
 * and written through its getter and setter.
 */
package kd.epm.epbs.common.model.bean;

/**
 * Id, number and name shared by the model beans.
 */
public class BaseBean {

    private Long id;

    private String number;

    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
