/*Тексты игры*/
public final class Texts
{
    /**
     * Positions are fixed: index 2 is an empty placeholder, which leaves Rules at 3 and Exit at 6.
     */
    public static final String[] menuItems = {
        // пункты меню
        "Новая игра", "Продолжить", "",
        "Правила", "Рекорды", "Авторы", "Выход"
    };

    // звук
    public static final String[] soundItems = {
        "Звук вкл.", "Звук выкл."
    };

    public static final String[] backItems = {
        "Назад", "Выход"
    };
    public static final String[] yesNoItems = {
        "Да", "Нет"
    };

    // результат и ввод имени
    public static final String[] scoreMessages = {
        "Вы набрали ", "Введите имя", "С", "ОК"
    };
    /*Сообщение демо-версии*/
    public static String[] demoMessages = {
        "Демо версия! Для того, чтобы заказать полную версию игры нажмите кнопку [Купить] или отправьте СМС с кодом ",
        "Купить", "Далее"
    };

    public static final String[] smsResults = {
        "Отправлено", "Не удалось"
    };



    /**
     * Not final and not set here, so both stay null until assigned.
     */
    public static String smsCode;
    public static String smsAddress;
}
